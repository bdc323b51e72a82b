/*
 * Base for the elements placed on a display page. fromJson picks a subclass from the type tag,
 * then populateFromJson reads the frame, the hidden flag, an optional edit override and custom
 * properties. The configuration's page rebuild fills in the running index and the page and group
 * parents, which getQualifiedName and isEditable rely on. An element encodes to its type code,
 * binary key, hidden flag and frame bytes, and encodeUpdate builds a shorter message for a single
 * changed property.
 */
package app.display2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.PrefixLogger;

public abstract class DisplayElement extends DisplayItem {

    private final static PrefixLogger LOG = new PrefixLogger( "DisplayElement" );
    private @Nullable GroupElement group = null; // parent if in group, else null
    private @Nullable DisplayPage page = null; // parent page if on page, else null
    private int index; // running index, set together with the parents
    private boolean hidden; // !visible
    private @NonNull Map< String, String > custom = new HashMap<>();
    /** if not null, overrides the editability of the group or page parent */
    private @Nullable Boolean     canEdit = null;
    private Frame frame;

    public static class ElementTypes {
        public static final int TYPE_GROUP   =    1;
        public static final int TYPE_RECT    =    3;
        public static final int TYPE_STRING  =    4;
        public static final int TYPE_BITMAP  =    6;

        public static final int TYPE_RESERVED = 5;
        public static final int TYPE_UNKNOWN  = 0xff;

        /**
         * Matches names ignoring case. Only rect, string and bitmap are recognized, so null, group
         * or any other name gives TYPE_UNKNOWN.
         */
        public static int typeCodeOf( @Nullable String typeName ) {
            if( typeName == null ) {
                return TYPE_UNKNOWN;
            } else if( typeName.equalsIgnoreCase( "rect" )) {
                return TYPE_RECT;
            } else if( typeName.equalsIgnoreCase( "string" )) {
                return TYPE_STRING;
            } else if( typeName.equalsIgnoreCase( "bitmap" )) {
                return TYPE_BITMAP;
            }
            return TYPE_UNKNOWN;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface TypeCodeAnnotation { }
    }

    public static @Nullable DisplayElement fromJson(@NonNull JSONObject json ) {
        try {
            // A missing type key throws and leads to null. The tag match here is case-sensitive,
            // unlike typeCodeOf, and an unknown tag is logged and gives null.
            String elementType = json.getString( "type" );
            DisplayElement element = null;
            switch( elementType ) {
                case "bitmap":  { element = new BitmapElement(); break; }
                case "group":   { element = new GroupElement(); break; }
                case "rect":    { element = new RectElement(); break; }
                case "string":  { element = new StringElement(); break; }
                default: {
                    LOG.error( "fromJson unexpected class", elementType );
                }
            }
            if( element != null ) {
                element.populateFromJson( json );
            }
            return element;

        } catch( JSONException e ) {
            LOG.error( "fromJson " + e.getMessage() );
            e.printStackTrace();
        }
        return null;
    }

    public DisplayElement setVisible( boolean visible ) {
        hidden = !visible;
        return this;
    }

    /**
     * Builds a message of binary key, property number and value. Property 1 sends the frame,
     * property 9 sends the hidden flag as 1 or 0, and any other property returns null. The key and
     * each frame integer keep only their low byte, e.g. a frame value of 300 is sent as 44.
     */
    @SuppressWarnings("RedundantSuppression,UnusedReturnValue")
    public @Nullable ByteArrayOutputStream encodeUpdate( int property ) throws Exception {
        switch( property ) {
            case 1: {
                LOG.info( "updateDataForProperty", property );
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write( getBinaryKey() );
                stream.write( property );
                for( Integer integer : getFrame().toList() ) {
                    stream.write( integer.byteValue() );
                }
                return stream;
            }
            case 9: {
                LOG.info( "updateDataForProperty", property );
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write( getBinaryKey() );
                stream.write( property );
                stream.write( hidden ? 1 : 0 );
                return stream;
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public byte[] encode(int version ) throws Exception {
        // The layout is type code, binary key, hidden flag, then one byte per frame integer. The
        // frame must be set, via JSON or setFrame, before encoding, and the binary key is whatever
        // the configuration assigned last.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write( getTypeCode() );
        stream.write( getBinaryKey() ); // id of this item
        stream.write( hidden ? 1 : 0 );
        for( Integer integer : getFrame().toList() ) {
            stream.write( integer.byteValue() );
        }
        return stream.toByteArray();
    }

    @Override
    public void populateFromJson( @NonNull JSONObject json ) {
        super.populateFromJson( json );
        // A missing frame array leaves the current frame untouched.
        JSONArray jsonFrame = json.optJSONArray( "frame" );
        if( jsonFrame != null ) {
            frame = Frame.fromJson( jsonFrame );
        }
        // An absent hidden key means visible.
        hidden = app.json.JsonHelper.optBooleanOr( json, "hidden", false );
        // canEdit is only set when the key exists, so without it the element keeps inheriting
        // editability from its parents.
        if( json.has( "canEdit" )) {
            canEdit = app.json.JsonHelper.optBooleanOr( json, "canEdit", true );
        }
        custom = JsonHelper.optStringMap( json, "custom", custom );
    }

    @Override
    public @Nullable JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            // frame and canEdit are omitted when null, so a round trip keeps an unset frame unset
            // and keeps editability inherited.
            if( frame != null ) {
                json.put( "frame", frame.toJsonArray());
            }
            json.put( "hidden", hidden );
            if( canEdit != null ) {
                json.put( "canEdit", canEdit.booleanValue() );
            }
            json.put( "type", getTypeName() );
            json.put( "custom", JsonHelper.toJsonObject( custom ) );
            return json;

        } catch( JSONException e ) {
            LOG.error( "fromJson " + e.getMessage() );
            e.printStackTrace();
        }
        return null;
    }

    public boolean isBitSet( int col, int row ) {
        // Delegates to the frame, so a frame must be set.
        return getFrame().contains( col, row );
    }

    public int getIndex() { return index; }

    public String getCustomProperty( String name ) {
        return custom.get( name  );
    }

    public Frame getFrame() {
        return frame;
    }

    public List< Integer > getFrameData() {
        return frame.toList();
    }

    public @Nullable GroupElement getGroup() {
        return group;
    }

    public @Nullable DisplayPage getPage() {
        return page;
    }

    public @NonNull String getQualifiedName() {
        // Prefixes only the direct group's key, e.g. element title in group header gives
        // header.title.
        if( group != null ) {
            return group.getKey() + "." + getKey();
        }
        return getKey();
    }

    /** called when the configuration rebuilds its pages */
    @SuppressWarnings("unused")
    protected void setParents( int index, DisplayPage page, @Nullable GroupElement group ) {
        // index is the running number across the whole configuration, and group is null for
        // elements placed directly on the page.
        this.index = index;
        this.page = page;
        this.group = group;
    }

    /** @return true if either unspecified, no parents, or editable is set to true, else false */
    @SuppressWarnings("RedundantIfStatement")
    public boolean isEditable() {
        // Resolution order is own override, then group, then page. E.g. with canEdit unset and a
        // group that is not editable, the result is false even on an editable page.
        if( canEdit != null ) { return canEdit; }
        if( group != null ) { return group.isEditable(); }
        if( page != null ) { return page.isEditable(); }
        return true;
    }

    public boolean isHidden() { return hidden; }

    public boolean isVisible() {
        return !hidden;
    }

    public void setFrame(@NonNull List< Integer > values ) {
        this.frame = new Frame( values );
    }

    public void setHidden( boolean hidden ) {
        this.hidden = hidden;
    }

    /**
     * toJson writes this as the type key, and fromJson reads that key back to pick the subclass.
     */
    public abstract String getTypeName();

    protected abstract @ElementTypes.TypeCodeAnnotation int getTypeCode();

}
