/*
 * Holds a display configuration made of pages, global sounds and global strings. It loads the
 * configuration from JSON (a file, a raw resource, a stream or a string), saves it back to JSON,
 * and encodes it into the byte layout uploaded to a board. Every page edit here ends in
 * rebuildPages, which keeps visible pages ahead of hidden ones, refills visiblePages and renumbers
 * pages and elements, so the page list should only be changed through these methods. Encoding
 * first assigns binary keys and categories to pages, elements and global items, then writes them.
 * Versions 1 and 2 use a short legacy layout; every other version uses the version 3 layout
 * followed by item sections.
 */
package app.display2;

import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.codec.ByteWriter;
import app.log.PrefixLogger;

public class DisplayConfig {

    /**
     * Written into both layout fields of a page whose sound key matches neither a built-in sound
     * nor a global sound.
     */
    private final static int UNSET             = 0xFF; // 255
    private final static PrefixLogger LOG = new PrefixLogger( "DisplayConfiguration" );

    /**
     * After rebuildPages runs, visible pages come first and hidden pages follow, and each group
     * keeps its relative order.
     */
    private final @NonNull List< DisplayPage > pages = new ArrayList<>();        // binary: all pages
    private final @NonNull List< DisplayItem > sounds = new ArrayList<>();        // binary: global sounds
    private final @NonNull List< DisplayItem > strings = new ArrayList<>();      // binary: all global strings
    private final @NonNull List< DisplayPage > visiblePages = new ArrayList<>(); // computed
    private @NonNull ButtonConfig buttons = new ButtonConfig();
    /**
     * Free-form string properties, saved under the custom key in JSON; the binary layout does not
     * include them.
     */
    private @NonNull Map< String, String > custom = new HashMap<>();
    private @NonNull String name = "";
    /**
     * Stays null until it is set by the constructor, setId or populateFromJson. The binary
     * encoders need it set, and getId maps null to an empty string.
     */
    private String id;

    public DisplayConfig() { }

    public DisplayConfig( String id ) {
        this.id = id;
    }

    /** sorts the visible pages before the hidden ones and sets the page and element indices and parents */
    private void rebuildPages() {
        LOG.verbose( "hydrate" );
        if( pages == null ) {
            return;
        }
        // Splits the pages into two lists and refills pages so visible pages come first, keeping
        // the relative order within each list; e.g. [H0, V1, H2, V3] becomes [V1, V3, H0, H2].
        visiblePages.clear();
        List< DisplayPage > hiddenPages = new ArrayList<>();
        for( DisplayPage page : pages ) {
            if( page.isHidden() ) {
                hiddenPages.add( page );
            } else {
                visiblePages.add( page );
            }
        }
        pages.clear();
        pages.addAll( visiblePages );
        pages.addAll( hiddenPages );
        int p = 0;
        // The element index runs across all pages instead of restarting per page. A group takes
        // one index and its direct children take the following ones; e.g. page 0 holding [A, G{B,
        // C}] gives A=0, G=1, B=2, C=3, and page 1 then starts at 4.
        int e = 0;
        for( DisplayPage page : pages ) {
            page.setPageIndex( p++ );
            for( DisplayElement element : page.getElementsCopy() ) {
                element.setParents( e++, page, null );
                if( element instanceof GroupElement ) {
                    GroupElement group = ( GroupElement ) element;
                    for( DisplayElement child : group.getElements() ) {
                        child.setParents( e++, page, group );
                    }
                }
            }
        }
    }

    /** assigns the binary ids of the global sounds (category 1) or strings (category 2),
     *  returns the ids assigned per key to the items without an own id */
    @SuppressWarnings( "ConstantConditions" )
    private Map< String, Integer > buildIdTable( int category ) {
        List<DisplayItem> container = null;
        switch( category ) {
            case 0:
            case 3:
            case 4: {
                throw new AssertionError( ResourceType.typeName(category ));
            }
            case 1: {
                container = sounds;
                break;
            }
            case 2: {
                container = strings;
                break;
            }
        }
        // Ids are handed out per distinct key in list order and only to items without a built-in
        // id, so built-in items don't use up numbers.
        int freeId = 1; // ids start with 1
        Map< String, Integer > idTable = new HashMap<>();
        for( DisplayItem item : container ) {
            Integer assignedId = null;
            switch( category ) {
                case 0:
                case 3:
                case 4: {
                    throw new AssertionError( ResourceType.typeName(category) );
                }
                case 1: {
                    assignedId = SystemSounds.idFromName( item.getKey() );
                    break;
                }
                case 2: {
                    assignedId = TypeIdTable.lookup( item.getKey() );
                    break;
                }
            }
            if( assignedId > 0 ) {
                // category 1: the item keeps its own id
                item.setCategory( 1 );
                item.setBinaryKey( assignedId );
            } else {
                // Items sharing a key share an id: strings keyed a, b, a with no built-in ids get
                // 1, 2, 1, and the table becomes {a=1, b=2}.
                Integer index = idTable.get( item.getKey() );
                if( index == null ) {
                    // add
                    item.setCategory( 2 );
                    item.setBinaryKey( freeId ); // binary represenation will use the stored index
                    idTable.put( item.getKey(), item.getBinaryKey() );
                    freeId++;
                } else {
                    // reuse existing
                    item.setCategory( 2 );
                    item.setBinaryKey( index ); // binary represenation will use the stored index
                }
            }
        }
        // The table holds only keys without a built-in id; assignElementIndices uses it to point
        // pages and string elements at these global items.
        return idTable;
    }

    /**
     * Used for versions 1 and 2. Numbers the pages in list order and each page's flattened
     * elements from 0, restarting on every page and narrowed to a byte; categories are left as
     * they were.
     */
    private void assignPageIndices() {
        int p = 0;
        for( DisplayPage page : pages ) {
            page.setPageIndex( ( byte ) p++ ); // setup index for binary lookups
            int e = 0;
            for( DisplayElement element : page.getFlattenedElements() ) {
                element.setBinaryKey( ( byte ) e++ );
            }
        }
    }

    /**
     * Set fresh indices for all pages and elements. An element whose key has a type id is given
     * that id, a string element matching a global string is given the id of that string, any other
     * element is given the next index on its page. Each page is given the id of its sound.
     * */
    private void assignElementIndices() {
        // build self and strings indices (for Strings)
        Map< String, Integer > strIdTable = buildIdTable( 2 );
        // Sound ids are needed below to resolve each page's sound key.
        Map< String, Integer >   sndIdTable = buildIdTable( 1 );
        int p = 0;
        for( DisplayPage page : pages ) {
            page.setPageIndex( p++ ); // setup index for binary Pages lookups
            // sound
            Integer sndId = SystemSounds.idFromName( page.getSoundKey() );
            // A page's sound goes into its layout fields: column 1 with the built-in id, column 2
            // with the global sound id, or UNSET in both when the key matches neither.
            if( sndId != 0 ) {
                page.setLayoutColumn( 1 );
                page.setLayoutRow( sndId );
            } else {
                sndId = sndIdTable.get( page.getSoundKey() );
                if( sndId != null ) {
                    page.setLayoutColumn( 2 );
                    page.setLayoutRow( sndId );
                } else {                  // no sound for page
                    page.setLayoutColumn( UNSET );
                    page.setLayoutRow( UNSET );
                }
            }

            // s numbers only the elements that get neither a built-in id nor a global string id,
            // restarting on each page. E.g. elements [T with type id 7, a string element keyed
            // like global string 1, a box] end as T category 1 key 7, the string category 2 key 1,
            // and the box category 0 key 0.
            int s = 0;
            for( DisplayElement element : page.getFlattenedElements() ) {
                // built-in typeid for this element?
                int typeId = TypeIdTable.lookup( element.getKey() );
                if( typeId != 0 ) {
                    element.setCategory( 1 );
                    element.setBinaryKey( typeId );
                } else {
                    Integer idx = null;
                    if( element instanceof StringElement ) {
                        idx = strIdTable.get( element.getKey() );
                    }
                    if( idx != null ) {
                        element.setCategory( 2 );
                        element.setBinaryKey( idx ); // binary represenation will use the stored index
                    } else {
                        element.setCategory( 0 );
                        element.setBinaryKey( s ); // binary represenation will use the stored index
                        s++;
                    }
                }
            }
        }
    }

    /** section of the sounds (category 1) or strings (category 2), empty for any other category */
    private byte[] encodeSection( int category, int version ) throws Exception {
        List< DisplayItem >  container = null;
        switch ( category ) {
            case 1: { container = sounds; break; }
            case 2:  { container =  strings; break; }
        }

        // A category with no items, or any category other than 1 or 2, yields zero bytes, so the
        // section is left out entirely rather than written with a count of 0.
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        if( container != null ) {
            if( !container.isEmpty() ) {
                int n = 0;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Items whose encode returns null are skipped and not counted.
                for( DisplayItem st : container ) {
                    byte[] data = st.encode( version );
                    if( data != null ) {
                        n++;
                        stream.write( data );
                    }
                }
                // write TYPE, SIZE, COUNT
                section.write( category );
                // SIZE is the byte length of the item data only, without the five header bytes.
                // E.g. two strings of 3 and 5 bytes give 02, 08 00, 02 00, then the 8 data bytes.
                section.write( ByteWriter.toLittleEndianUnsigned16( stream.size() ));
                section.write( ByteWriter.toLittleEndianUnsigned16( n ));
                section.write( stream.toByteArray() );
            }
        }
        return section.toByteArray();
    }

    /** version 1 and 2 raw config data
     * BYTE 1
     * BYTE length of the id
     * BYTE[] id
     * BYTE 4 // number of button codes
     * BYTE[4] button codes
     * BYTE number of pages
     * BYTE*[] pages
     * */
    private @NonNull byte[] encodeLegacy( int version ) throws Exception {
        // getBytes uses the platform default charset, and write keeps only the low 8 bits of the
        // length, so the id must be set and at most 255 bytes long for the length byte to match.
        byte[] key = id.getBytes();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write( 1 );
        stream.write( ( byte ) key.length ); // len of id String
        stream.write( key ); // we write array of bytes, so no byteorder necesssary
        stream.write( 4 ); // number of button codes
        // Button codes are written in the order of the masks 1, 2, 4 and 8, one byte each.
        stream.write( buttons.getPageTurnCode( 1 ));
        stream.write( buttons.getPageTurnCode( 2 ));
        stream.write( buttons.getPageTurnCode( 4 ));
        stream.write( buttons.getPageTurnCode( 8 ));
        // Only the low byte of the page count is written, so a count above 255 does not fit.
        stream.write( ( byte ) pages.size() );
        for( DisplayPage page : pages ) {
            // Pages are written in list order, visible ones first as left by rebuildPages, with
            // the element keys set by assignPageIndices.
            stream.write( page.encode( version ));
        }
        return stream.toByteArray();
    }

    /** version > 2 raw config data:
     * BYTE version
     * BYTE                // LEN of id
     * BYTE[]              // id
     * BYTE 5              // number of button codes
     * BYTE[5]             // button codes
     * BYTE number of pages
     * BYTE*[] pages
     * sections of the strings and the sounds
     * */
    private @NonNull byte[] encodeVersion3( int version ) throws Exception {
        LOG.debug( "binaryRepresentationForVersion3" );
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Unlike the legacy layout, the first byte is the requested version itself, so an
        // unrecognized version passed through binaryRepresentation is written as it is.
        stream.write( version );
        byte[] key = id.getBytes();
        stream.write( key.length );
        stream.write( key );
        // Five button codes, the fifth one for mask 16.
        stream.write( new byte[]{
            5,
            buttons.getPageTurnCode( 1 ),
            buttons.getPageTurnCode( 2 ),
            buttons.getPageTurnCode( 4 ),
            buttons.getPageTurnCode( 8 ),
            buttons.getPageTurnCode( 16 )
        } );
        stream.write( ( byte ) pages.size() );
        LOG.info( "binaryRepresentationForVersion3 PAGE#", toHex( (byte) pages.size() ));
        for( DisplayPage page : pages ) {
            stream.write( page.encode( version ));
        }
        // write strings after pages
        stream.write( encodeSection( 2, version ) ); // empty if not any strings, else section = TYPE, SIZE, COUNT, [STRING_ELEM]
        stream.write( encodeSection( 1,  version ) ); // empty if not any sounds, else section = TYPE, SIZE, COUNT, [SOUND_ELEM]
        stream.write( encodeSection( 4,  version ) ); // always empty
        return stream.toByteArray(  );
    }

    @NonNull
    private static String toHex( byte b ) {
        // For a byte, %02X prints the unsigned value, so -1 gives FF and 10 gives 0A.
        return String.format ( "%02X", b );
    }

    /**
     * Joins bytes as hex with a space after each one, e.g. {1, -1} gives "01 FF ", and returns the
     * text null for a null array.
     */
    private static String toHexString( byte[] v ) {
        if (v != null) {
            StringBuilder sb = new StringBuilder();
            for (byte b : v) {
                sb.append(toHex( b )).append(" ");
            }
            return sb.toString();
        }
        return "null";
    }

    @Nullable
    public static DisplayConfig fromFile( File file ) {
        LOG.debug( "fromFile" );
        try {
            // fromStream closes this stream by closing its reader. A missing file returns null,
            // and so does content that cannot be read.
            InputStream inputStream = new FileInputStream( file );
            return fromStream( inputStream );

        } catch( FileNotFoundException e ) {
            LOG.error( "fromFile", e.getMessage() );
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static DisplayConfig fromJsonString( String jsonString ) {
        LOG.debug( "fromJsonString" );
        try {
            // Only text that is not a JSON object returns null here; errors inside
            // populateFromJson are caught there and still give a config.
            return fromJson( new JSONObject( jsonString ));
        } catch( org.json.JSONException e ) {
            LOG.error( "fromJsonString " + e.getMessage() );
            e.printStackTrace();
        }
        return null;
    }

    public static DisplayConfig fromJson( JSONObject json ) {
        DisplayConfig config = new DisplayConfig();
        // populateFromJson catches its own JSON errors, so a bad field still returns a config
        // holding whatever was read before the error, without the page rebuild.
        config.populateFromJson( json );
        return config;
    }

    @Nullable
    public static DisplayConfig fromResource(@NonNull Resources resources, int resourceId ) {
        InputStream inputStream = resources.openRawResource( resourceId );
        if( inputStream == null ) {
            return null;
        }
        // Null here means the stream could not be read or its text was not a JSON object.
        DisplayConfig config = fromStream( inputStream );
        try {
            inputStream.close();
        } catch( IOException e ) {
            // ignore
        }
        return config;
    }

    @Nullable
    public static DisplayConfig fromStream(@NonNull InputStream inputStream ) {
        LOG.debug( "fromSteam" );
        BufferedReader reader = null;
        try {
            reader = new BufferedReader( new InputStreamReader( inputStream ));
            StringBuilder contents = new StringBuilder();
            // Lines are appended without their line breaks, so the parsed text is the content with
            // all line breaks removed.
            for( String line; ( line = reader.readLine() ) != null; ) {
                contents.append( line );
            }
            return fromJsonString( contents.toString() );

        } catch( IOException e ) {
            LOG.error( "fromStream " + e.getMessage() );
            e.printStackTrace();
        } finally {
            try {
                if( reader != null ) {
                    // Closing the reader also closes the stream it wraps.
                    reader.close();
                }
            } catch( IOException e ) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Nullable
    public DisplayPage findPage( String key ) {
        // Linear search in page order; the first page whose key equals the argument wins, and null
        // is returned if none does.
        for( DisplayPage page : pages ) {
            if( page.getKey().equals( key ) ) {
                return page;
            }
        }
        return null;
    }

    public int getPageCount() {
        return pages.size();
    }

    public @NonNull List< DisplayPage > getPages() {
        // Returns the live list. Changing it directly skips rebuildPages and leaves visiblePages
        // and the indices stale.
        return pages;
    }

    public @NonNull List< DisplayPage > getVisiblePages() {
        // A live list that every rebuildPages refills, so callers see it change after page edits.
        return visiblePages;
    }

    public void insertPage( DisplayPage page, int index ) {
        LOG.debug( "insertPage", index );
        // Duplicates are detected with equals through contains.
        if( pages.contains( page ) ) {
            throw new AssertionError( "Page already exists. Duplicates not permitted" );
        }
        // index is a position before reordering, and rebuildPages then moves hidden pages behind
        // visible ones; e.g. inserting visible V2 at index 2 into [V0, H1] ends as [V0, V2, H1].
        pages.add( index, page );
        rebuildPages();
    }

    public boolean movePage( DisplayPage page, int index ) {
        LOG.debug( "movePage", page, index );
        if( pages.contains( page ) ) {
            // The index counts positions after the page is removed, and the final position can
            // still shift when rebuildPages sorts hidden pages last.
            pages.remove( page );
            pages.add( index, page );
            rebuildPages();
            return true;
        }
        LOG.error( "movePage page not found", page );
        return false;
    }

    public void populateFromJson( JSONObject json ) {
        try {
            buttons = JsonHelper.parseButtons( json );
            id = json.optString( "id", "" );
            name = json.optString( "name", "" );
            // Passes the current custom map as the fallback for when the key is absent.
            custom = JsonHelper.optStringMap( json, "custom", custom );
            // Pages, strings and sounds are appended to the existing lists, so calling this on a
            // filled config adds to it instead of replacing it.
            if( json.has( "pages" )) {
                JSONArray jsonPages = json.getJSONArray( "pages" );
                int count = jsonPages.length();
                for( int p = 0; p < count; p++ ) {
                    DisplayPage page = DisplayPage.fromJson( jsonPages.getJSONObject( p ) );
                    if( page != null ) {
                        pages.add( page );
                    } else {
                        // A page that fails to parse aborts the rest: the catch below skips
                        // strings, sounds and rebuildPages, while pages already added stay.
                        throw new JSONException( "fromJson DisplayPage.fromJson FAILED" );
                    }
                }
            }

            if( json.has( "strings" )) {
                JSONArray jsonStrings = json.getJSONArray( "strings" );
                int count = jsonStrings.length();
                for( int p = 0; p < count; p++ ) {
                    DisplayItem str = GlobalStringElement.fromJson( jsonStrings.getJSONObject( p ) );
                    strings.add( str );
                }
            }

            if( json.has( "sounds" )) {
                JSONArray jsonSounds = json.getJSONArray( "sounds" );
                int count = jsonSounds.length();
                for( int p = 0; p < count; p++ ) {
                    DisplayItem snd = DisplaySound.fromJson( jsonSounds.getJSONObject( p ) );
                    sounds.add( snd );
                }
            }
            // Runs once after everything is read, so the indices and visiblePages reflect the
            // loaded order.
            rebuildPages();
        } catch( JSONException e ) {
            LOG.error( "populateFromJson " + e.getMessage() );
            e.printStackTrace();
        }
    }

    public void removePageAt( int index ) {
        LOG.debug( "removePage", index );
        // An out-of-range index throws from List.remove before any rebuild runs.
        pages.remove( index );
        rebuildPages();
    }

    public void removePage( DisplayPage page ) {
        LOG.debug( "removePage", page.getPageIndex() );
        // A page not in the list removes nothing but still triggers a rebuild.
        pages.remove( page );
        rebuildPages();
    }

    public DisplayConfig setCustomProperty( String name, String value ) {
        // A null value deletes the key, so this method never stores a null value.
        if( value != null ) {
            custom.put( name, value );
        } else {
            custom.remove( name  );
        }
        return this;
    }

    public void setId( String id ) {
        this.id = id;
    }

    public DisplayConfig setName( @NonNull String name ) {
        this.name = name;
        return this;
    }

    public boolean setPageHidden( int pageIndex, boolean hidden ) {
        // pageIndex is a position in pages, where visible pages come first, and changing the flag
        // reorders pages, so other pages' indices can change as well. Returns true also when the
        // flag already had the requested value, and false only when no page exists at that index.
        DisplayPage page = getPage( pageIndex );
        if( page != null ) {
            if( page.isHidden() != hidden ) {
                page.setHidden( hidden );
                rebuildPages();
            }
            return true;
        } else {
            LOG.error( "setPageHidden page not found", pageIndex );
        }
        return false;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put( "buttons", buttons.toJson() );
            json.put( "id", id );
            json.put( "name", name );
            // Pages are written in their current order with visible ones first, and strings and
            // sounds arrays are written even when empty.
            JSONArray jsonPages = new JSONArray();
            for( DisplayPage page : pages ) {
                jsonPages.put( ( page.toJson() ) );
            }
            json.put( "pages", jsonPages );

            JSONArray jsonStrings = new JSONArray();
            for( DisplayItem str : strings ) {
                jsonStrings.put( str.toJson() );
            }
            json.put( "strings", jsonStrings );

            JSONArray jsonSounds = new JSONArray();
            for( DisplayItem snd : sounds ) {
                jsonSounds.put( snd.toJson() );
            }
            json.put( "sounds", jsonSounds );

            JSONObject user = new JSONObject();
            for( Map.Entry<String, String> entry : custom.entrySet() ) {
                user.put( entry.getKey(), entry.getValue() );
            }
            json.put( "custom", user );
            return json;

        } catch( JSONException e ) {
            LOG.error( "toJson " + e.getMessage() );
            e.printStackTrace();
        }
        return null;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public void addPage( DisplayPage page ) {
        LOG.debug( "addPage" );
        if( pages.contains( page ) ) {
            throw new AssertionError( "Page already exists. Duplicates not permitted" );
        }
        // After rebuildPages, a visible page ends up behind the other visible pages and a hidden
        // page ends up at the very end.
        pages.add( page );
        rebuildPages();
    }


    /** data as byte array for upload on board.
     * Versions 1 and 2 use the legacy layout, any other version the layout of version 3.
     */
    public byte[] binaryRepresentation( int version ) throws Exception {
        LOG.info( "binaryRepresentationForVersion", version );
        // Each branch first rewrites page indices and binary keys on the pages and items, then
        // encodes, because the encoders write the keys set by that step.
        switch( version ) {
            case 1:
            case 2: {
                // Only pages and element keys are renumbered here; categories set by an earlier
                // version 3 run are left as they were.
                assignPageIndices(); // setup index for binary lookups
                return encodeLegacy( version );
            }
            case 3: {
                assignElementIndices();
                return encodeVersion3( version );
            }
            default: {
                LOG.error( "binaryRepresentationForVersion unrecognized version", version, "Using version3" );
                assignElementIndices();
                return encodeVersion3( version );
            }
        }
    }

    public void clearPages() {
        LOG.debug( "clearPages" );
        pages.clear();
        // The rebuild also empties visiblePages.
        rebuildPages();
    }

    public void clearVisiblePages() {
        LOG.debug( "clearVisiblePages" );
        // Iterates visiblePages while removing from pages, which is a separate list; afterwards
        // only the hidden pages remain, renumbered from 0.
        for( DisplayPage page : getVisiblePages() ) {
            pages.remove( page );
        }
        rebuildPages();
    }

    public List< DisplayElement > findElements( @NonNull String uuid ) {
        List< DisplayElement > result = new ArrayList<>();
        for( DisplayPage page : pages ) {
            // Collects each page's matches in page order, passing the argument to
            // getElementsByType as the value to match.
            result.addAll( page.getElementsByType( uuid ) );
        }
        return result;
    }

    /** get current buttons structure
     * @return buttons object
     */
    public @NonNull ButtonConfig getButtons() { return buttons; }

    public String getCustomProperty( String name ) {
        return custom.get( name  );
    }

    @Override
    public @NonNull String toString() {
        return "DisplayConfiguration [id=" + id + ", pages=" + pages.size() + "]"; // NON-NLS
    }

    public DisplaySound findSound( String key ) {
        for( DisplayItem item : sounds ) {
            if( item.getKey().equals( key ) ) {
                return ( DisplaySound ) item;
            }
        }
        // A key with no global sound gets a new DisplaySound that is not added to sounds, with
        // category 1 and whatever id the built-in lookup returns.
        Integer id = SystemSounds.idFromName( key );
        DisplaySound sound = new DisplaySound();
        sound.setCategory( 1 );
        sound.setBinaryKey( id );
        return sound;
    }

    @Deprecated public List< DisplayElement > findElementsByName( String name ) { return findElements( name ); }

    public List< DisplayPage > getHiddenPages() {
        List< DisplayPage > result = new ArrayList<>();
        // Builds a new list on each call, in page order; unlike visiblePages, it is not kept.
        for( DisplayPage page : pages ) {
            if( page.isHidden() ) {
                result.add( page );
            }
        }
        return result;
    }

    public @NonNull String getId() { return ( id != null ) ? id : ""; }

    public @NonNull String getName() { return name; }

    public DisplayPage getPage( int pageIndex ) {
        try {
            // An out-of-range index is logged and gives null instead of an exception.
            return pages.get( pageIndex );

        } catch( IndexOutOfBoundsException e ) {
            LOG.error( "getPage", e.getMessage() );
            e.printStackTrace();
        }
        return null;
    }

}
