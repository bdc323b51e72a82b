/*
 * A display page holds a list of display elements plus buttons, custom string values, flags and a
 * layout position, and moves between JSON and the byte form sent to the display. Pages are built
 * through fromJson or fromJsonString, which run populateFromJson on a fresh instance. Elements are
 * stored with their groups kept; encode and the type queries work on a flattened list in which
 * each group is replaced by its children, while toJson writes the nested list. Layout position and
 * background never go into JSON, so copy sets the layout again after the JSON round trip.
 */
package app.display2;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.PrefixLogger;

public class DisplayPage extends DisplayItem {
    private static final PrefixLogger LOG = new PrefixLogger("DisplayPage");

    @NonNull
    private ButtonConfig buttons;
    @NonNull
    private Map<String, String> customValues;
    private boolean hidden;
    private Bitmap background;
    @NonNull
    private final List<DisplayElement> elements;
    private String comment;
    private int pageIndex;
    private String soundKey;
    private boolean canEdit;
    /**
     * Column and row are written only in the binary form, and only from display version 3 on.
     */
    private int layoutColumn;
    private int layoutRow;

    public DisplayPage() {
        buttons = new ButtonConfig();
        customValues = new HashMap<>();
        elements = new ArrayList<>();
        pageIndex = 0;
        canEdit = true;
    }

    @Nullable
    public static DisplayPage fromJsonString(@NonNull String json) {
        try {
            return DisplayPage.fromJson(new JSONObject(json));
        } catch (JSONException ex) {
            LOG.error("fromJson (string) " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    public static DisplayPage fromJson(@NonNull JSONObject jsonObject) {
        final DisplayPage newPage = new DisplayPage();
        newPage.populateFromJson(jsonObject);
        return newPage;
    }

    @NonNull
    public DisplayPage setBackground(@Nullable Bitmap background) {
        this.background = background;
        return this;
    }

    @NonNull
    public DisplayPage setComment(String comment) {
        this.comment = comment;
        return this;
    }

    @NonNull
    public DisplayPage putCustom(@NonNull String key, @Nullable String value) {
        if (value != null) {
            customValues.put(key, value);
        } else {
            customValues.remove(key);
        }
        return this;
    }

    @NonNull
    public DisplayPage setHidden(boolean newValue) {
        this.hidden = newValue;
        return this;
    }

    @NonNull
    public DisplayPage setLayoutRow(int row) {
        this.layoutRow = row;
        return this;
    }

    @NonNull
    public DisplayPage setLayoutColumn(int column) {
        this.layoutColumn = column;
        return this;
    }

    @Override
    public byte[] encode(int displayVersion) throws Exception {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final List<DisplayElement> flattenedElements = getFlattenedElements();
        stream.write(1);
        stream.write(getBinaryKey());
        stream.write(hidden ? 1 : 0);
        // The count is taken from the flattened list, so it matches the number of element records
        // that follow.
        stream.write(flattenedElements.size());
        // layout position is only sent from display version 3 on
        if (displayVersion >= 3) {
            stream.write(layoutColumn);
            stream.write(layoutRow);
        }
        for (DisplayElement element : flattenedElements) {
            stream.write(element.encode(displayVersion));
        }
        return stream.toByteArray();
    }

    @Override
    public void populateFromJson(@NonNull JSONObject jsonObject) {
        super.populateFromJson(jsonObject);
        try {
            // Order matters: if buttons fail to parse, the exception skips every later field,
            // which keep their constructor defaults.
            buttons = JsonHelper.parseButtons(jsonObject);
            // With no "custom" object the existing map, empty on a new page, is kept.
            customValues = JsonHelper.optStringMap(jsonObject, "custom", customValues);
            hidden = app.json.JsonHelper.optBooleanOr(jsonObject, "hidden", false);

            comment = jsonObject.optString("comment", "");
            pageIndex = jsonObject.optInt("pageIndex", 0);
            soundKey = jsonObject.optString("soundKey", "");
            canEdit = app.json.JsonHelper.optBooleanOr(jsonObject, "canEdit", true);

            // -- parse elements
            if (jsonObject.has("elements")) {
                // A JSONException on a later entry, such as one that is not an object, stops the
                // loop; elements already added stay in the page.
                final JSONArray jsonElements = jsonObject.getJSONArray("elements");
                final int numElements = jsonElements.length();
                for (int i = 0; i < numElements; i++) {
                    final JSONObject jsonElement = jsonElements.getJSONObject(i);
                    final DisplayElement element = DisplayElement.fromJson(jsonElement);
                    // An element that fails to parse is skipped and its index logged, so later
                    // elements shift down in the list.
                    if (element != null) {
                        elements.add(element);
                    } else {
                        LOG.error("populateFromJson failed to parse element index", i);
                    }
                }
            }

        } catch (JSONException e) {
            LOG.error("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    @Nullable
    public JSONObject toJson() {
        try {
            final JSONObject json = super.toJson();
            json.put("buttons", buttons.toJson());
            json.put("custom", JsonHelper.toJsonObject(customValues));

            // elements need to preserve the elements with groups - when flattened, it flattens everything.
            final JSONArray jsonElements = new JSONArray();
            for (DisplayElement element : elements) {
                jsonElements.put(element.toJson());
            }
            json.put("elements", jsonElements);

            json.put("hidden", hidden);
            json.put("comment", comment);
            json.put("pageIndex", pageIndex);
            json.put("soundKey", soundKey);
            json.put("canEdit", canEdit);
            return json;
        } catch (JSONException ex) {
            LOG.error("toJson " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    // -- queries and accessors

    public DisplayPage copy() {
        // The JSON round trip builds new element objects, but background is not carried into the
        // copy.
        return DisplayPage.fromJson(toJson()).setLayoutColumn(layoutColumn).setLayoutRow(layoutRow);
    }

    @NonNull
    public List<DisplayElement> getElementsByType(String search) {
        List<DisplayElement> result = new ArrayList<>();
        // Groups never match, because the flattened list holds their children instead of the
        // groups.
        for (DisplayElement element : getFlattenedElements()) {
            if (search.equals(element.getQualifiedName())) {
                result.add(element);
            }
        }
        return result;
    }

    @NonNull
    public List<DisplayElement> getFlattenedElements() {
        List<DisplayElement> result = new ArrayList<>();

        for (DisplayElement element : elements) {
            if (element instanceof GroupElement) {
                result.addAll(((GroupElement)element).getElements());
            } else {
                result.add(element);
            }
        }
        return result;
    }

    @Nullable
    public Bitmap getBackground() {
        return background;
    }

    @Nullable
    public ButtonConfig getButtons() {
        return buttons;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Nullable
    public String getCustom(String key) {
        return customValues.get(key);
    }

    public List<DisplayElement> getElementsCopy() {
        // Copies the list but not the elements, and groups stay unflattened.
        return new ArrayList<>(elements);
    }

    @Deprecated
    public List<DisplayElement> getElementsOfTypeLegacy(String type) {
        return getElementsByType(type);
    }

    @Override
    public String toString() {
        return "DisplayPage [pageIndex=" + pageIndex + "]";
    }

    @NonNull
    public List<GroupElement> getGroupElements() {

        List<GroupElement> result = new ArrayList<>();

        for (DisplayElement element : elements) {
            if (element instanceof GroupElement) {
                result.add((GroupElement)element);
            }
        }
        return result;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Nullable
    public String getSoundKey() {
        return soundKey;
    }

    /**
     * Package-private, so only code in this package can renumber pages.
     */
    DisplayPage setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
        return this;
    }

    public boolean isEditable() {
        return canEdit;
    }

    public boolean isHidden() {
        return hidden;
    }
}
