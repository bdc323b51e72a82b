/*
 * Turns touches on the rendered page image into editing dialogs. On ACTION_DOWN the touch is
 * scaled from view pixels to rendered-bitmap pixels, mapped to device screen coordinates and
 * tested against every group's frame. A hit is stored in selectedGroup and outlined by placing the
 * fragment's highlight view over it. On ACTION_UP the highlight is hidden. An editable group then
 * gets a menu of data, icon and title options through OptionSelectListener, and a non-editable one
 * gets a message. selectedGroup carries the hit from down to up, and the option listeners later
 * read and rekey it. getIconBitmap fills the fragment's shared icon cache.
 */
package com.ralrevio.support.rflkt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.Dialogs.ChoiceCallback;
import com.ralrevio.support.view.Dialogs.DialogItem;

import app.display2.BitmapElement;
import app.display2.DisplayPage;
import app.display2.Frame;
import app.display2.GroupElement;
import app.display2.Icons;
import app.display2.StringElement;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;

import java.util.ArrayList;
import java.util.List;

    class PageTouchListener implements View.OnTouchListener {
        /**
         * Reset and searched on each ACTION_DOWN that maps onto the device screen, but not cleared
         * on ACTION_UP, so it stays valid while the option dialogs are open.
         */
        GroupElement selectedGroup;
        final DisplayPageEditFragment fragment;

        PageTouchListener(DisplayPageEditFragment fragment) {
            this.fragment = fragment;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            Activity activity = fragment.getActivity();
            // Dialogs need a live activity, so with no activity or a detached fragment the touch
            // is not consumed.
            if (activity == null || fragment.isDetached()) {
                Log2.error("DisplayPageEditFragment", "onTouch activity is null or detached");
                return false;
            }

            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // The mapping chain is view pixels, then bitmap pixels, then device screen
                // coordinates via RflktBitmapMapper, all using the fragment's backgroundType.
                Point bitmapPoint = screenPointToBitmapPoint(ev.getX(), ev.getY());
                if (bitmapPoint != null) {
                    Point screenPoint = RflktBitmapMapper.bitmapToScreen(bitmapPoint, fragment.backgroundType);
                    // A point outside the device screen maps to null; the event is still reported
                    // as handled, and the group search is skipped.
                    if (screenPoint != null) {
                        Log2.info("DisplayPageEditFragment", "onTouch " + ev.getX() + " " + ev.getY() + " >> " + bitmapPoint.x + " " + bitmapPoint.y + " >> " + screenPoint.x + " " + screenPoint.y);

                        // Cleared before the search so that a touch on empty screen space leaves
                        // no group selected.
                        selectedGroup = null;

                        DisplayPage currentPage = fragment.getDisplayPage();
                        if (currentPage != null) {
                            List<GroupElement> groups = currentPage.getGroupElements();
                            for (GroupElement group : groups) {

                                Frame frame = group.getFrame();


                                // Every group is tested and the last match wins, so where frames
                                // overlap, the group later in the list is chosen. Frames with zero
                                // or negative height are skipped.
                                if (frame != null && frame.getHeight() > 0 && frame.contains(screenPoint.x, screenPoint.y)) {
                                    selectedGroup = group;
                                }
                            }

                            if (selectedGroup != null) {
                                Log2.infoArg("DisplayPageEditFragment", "onTouch CLICK", selectedGroup);

                                // SHOW highlight
                                Frame displayFrame = selectedGroup.getFrame();
                                if (displayFrame != null) {
                                    // The frame corners go through gridToScreen and are then
                                    // scaled by bitmapToScreenPoint into view pixels, so the
                                    // highlight lines up with the displayed image.
                                    Point topLeftBitmap = RflktBitmapMapper.gridToScreen(displayFrame.getX(), displayFrame.getY(), fragment.backgroundType);
                                    Point bbRightBitmap = RflktBitmapMapper.gridToScreen(displayFrame.getX()+displayFrame.getWidth(), displayFrame.getY()+displayFrame.getHeight(), fragment.backgroundType);
                                    if (topLeftBitmap != null && bbRightBitmap != null) {
                                        Point topLeftLayout = bitmapToScreenPoint(topLeftBitmap);
                                        Point bbRightLayout = bitmapToScreenPoint(bbRightBitmap);
                                        if (topLeftLayout != null && bbRightLayout != null) {
                                            // The layout params are cast to
                                            // RelativeLayout.LayoutParams. The margins place the
                                            // top-left corner and the size spans to the
                                            // bottom-right; for example, corners (10, 20) and
                                            // (110, 70) give width 100 and height 50.
                                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragment.highlightView.getLayoutParams();
                                            params.leftMargin = topLeftLayout.x;
                                            params.topMargin = topLeftLayout.y;
                                            params.width = bbRightLayout.x - topLeftLayout.x;
                                            params.height = bbRightLayout.y - topLeftLayout.y;
                                            fragment.highlightView.setLayoutParams(params);
                                            fragment.highlightView.setVisibility(View.VISIBLE);
                                        } else {
                                            Log2.errorArgs("DisplayPageEditFragment", "onTouch bitmapPointToScreenPoint is null for topLeft or bottom right layout", topLeftLayout, bbRightLayout);
                                            return false;
                                        }
                                    } else {
                                        Log2.errorArgs("DisplayPageEditFragment", "onTouch RflktBitmap.screenPointToBitmapPoint is null for topLeft or bottom right bitmap", topLeftBitmap, bbRightBitmap);
                                        return false;
                                    }
                                } else {
                                    Log2.error("DisplayPageEditFragment", "onTough getDisplayFrame from clickedGroup is null");
                                    return false;
                                }
                            }
                        } else {
                            Log2.error("DisplayPageEditFragment", "onTough getDisplayPage page is null, unable to get groups");
                            return false;
                        }
                    } else {
                        Log2.info("DisplayPageEditFragment", "onTouch " + ev.getX() + " " + ev.getY() + " >> " + bitmapPoint.x + " " + bitmapPoint.y + " not on screen");
                    }
                } else {
                    Log2.error("DisplayPageEditFragment", "onTouch screenPointToBitmapPoint bitmapPoint is null");
                    return false;
                }
                // Returning true for ACTION_DOWN is what makes Android deliver the following
                // ACTION_UP of this gesture to this listener.
                return true; // handled
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                // The ACTION_UP position is not checked, so lifting anywhere opens the menu for
                // the group hit on ACTION_DOWN.
                if (selectedGroup != null) {
                    fragment.highlightView.setVisibility(View.GONE);
                    if (selectedGroup.isEditable()) {
                        // Child elements are looked up by the names value, units and icon. The
                        // casts throw ClassCastException if those names hold other element types.
                        StringElement valueElement = (StringElement)selectedGroup.findElement("value");
                        StringElement unitsElement = (StringElement)selectedGroup.findElement("units");
                        BitmapElement iconElement = (BitmapElement) selectedGroup.findElement("icon");

                        // The menu order is data, icon, title. An editable group with none of the
                        // elements still gets an empty menu.
                        final List<DialogItem> options = new ArrayList<>();

                        if (valueElement != null) {
                            options.add(DisplayPageEditFragment.DATA_OPTION);
                        }

                        if (iconElement != null) {
                            options.add(DisplayPageEditFragment.ICON_OPTION);
                        }

                        if (unitsElement != null) {
                            options.add(DisplayPageEditFragment.TITLE_OPTION);
                        }

                        Context context = fragment.highlightView.getContext();
                        // The group's key must map back to a data type for the dialog title;
                        // otherwise no menu opens and the event falls through to return false.
                        Integer dataType = DisplayDataType.fromDataField(selectedGroup.getKey());
                        if (context != null && dataType != null) {
                            String typeName = DisplayStrings.getDataTypeName(context, dataType);
                            String title = context.getString(R.string.display_dlg_edit_widget_title) + "\n" + typeName;

                            ChoiceCallback callback = new OptionSelectListener(this, options, activity, valueElement, unitsElement, iconElement);
                            Dialogs.showListDialog(activity, 0, title, options, callback);
                            return true; // handled
                        } else {
                            Log2.errorArgs("DisplayPageEditFragment", "onTouch highlight context or DisplayDataType is null", context, dataType);
                        }
                    } else {
                        Dialogs.showMessage(activity, 0, R.string.display_dlg_element_no_edit_title, R.string.display_dlg_element_no_edit_desc);
                        return true; // handled
                    }
                }
            }

            // ACTION_MOVE, ACTION_CANCEL and other actions, and an ACTION_UP with no selection,
            // are not consumed.
            return false;
        }

        @Nullable
        final Bitmap getIconBitmap(int iconResId) {
            Bitmap iconBitmap = fragment.bitmapCache.get(iconResId);

            if (iconBitmap == null) {
                iconBitmap = Icons.scaledIcon(iconResId, 48, 48);
                if (iconBitmap != null) {
                    fragment.bitmapCache.put(iconResId, iconBitmap);
                } else {
                    Log2.errorArg("DisplayPageEditFragment", "getIconBitmap failed to create bitmap for", iconResId);
                }
            }

            return iconBitmap;
        }

        /**
         * Scales a touch in view pixels to rendered-bitmap pixels by its fraction of the view
         * size; for example, x = 540 in a 1080-wide view over a 200-wide bitmap gives 0.5 * 200 =
         * 100. The int cast truncates, and the method always returns a new Point.
         */
        private Point screenPointToBitmapPoint(float x, float y) {
            float screenWidth = fragment.imageView.getWidth();
            float normalizedX = x / screenWidth;

            float screenHeight = fragment.imageView.getHeight();
            float normalizedY = y / screenHeight;

            Point bitmapPoint = new Point();
            bitmapPoint.x = (int) (fragment.bitmapWidth * normalizedX);
            bitmapPoint.y = (int) (fragment.bitmapHeight * normalizedY);

            return bitmapPoint;
        }

        /**
         * Does the reverse scaling, from bitmap pixels to view pixels, using the bitmap size
         * recorded by the last successful renderPage; for example, x = 100 in a 200-wide bitmap on
         * a 1080-wide view gives 540.
         */
        private Point bitmapToScreenPoint(@NonNull Point bitmapPoint) {
            float scaleX = fragment.bitmapWidth;
            float normalizedX = bitmapPoint.x / scaleX;

            float scaleY = fragment.bitmapHeight;
            float normalizedY = bitmapPoint.y / scaleY;

            Point screenPoint = new Point();
            screenPoint.x = (int) (fragment.imageView.getWidth() * normalizedX);
            screenPoint.y = (int) (fragment.imageView.getHeight() * normalizedY);

            return screenPoint;
        }
    }
