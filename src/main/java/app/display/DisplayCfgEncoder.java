package app.display;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.fit.session.DataResults;
import app.log.PrefixLogger;
import app.util2.SafeList;

import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;

/**
 * A complete page configuration encoder.
 */
public abstract class DisplayCfgEncoder {

    @NonNull
    private static final PrefixLogger log = new PrefixLogger("BDisplayCfgEncoder");

    /**
     * Keyed by page id. A repeated id replaces the earlier entry, so encodePage reaches only the
     * last such page, while encodeAll still emits all of them.
     */
    @NonNull
    private final SparseArray<DisplayPageEncoder> encodersById = new SparseArray<>();

    /**
     * Keeps the config's page order, which is the order encodeAll emits in.
     */
    @NonNull
    private final SafeList<DisplayPageEncoder> encoders = new SafeList<>();

    /**
     * Builds one page encoder per page up front; later encode calls reuse them.
     */
    public DisplayCfgEncoder(@NonNull CruxDisplayCfg displayCfg, @NonNull DataResults.StdValueFactory stdValueFactory) {
        SafeList<CruxDisplayPage> pages = displayCfg.getPages();

        final int size = pages.size();
        for (int i = 0; i < size; i++) {
            CruxDisplayPage page = pages.getNonNull(i);

            DisplayPageEncoder encoder = new DisplayPageEncoder(page, stdValueFactory);

            encodersById.put(page.getId(), encoder);
            encoders.add(encoder);
        }
    }

    /**
     * Encode all pages in the config and emit them.
     */
    public void encodeAll() {
        log.verbose("encodeAll");

        for (DisplayPageEncoder encoder : encoders) {
            emit(encoder.encode());
        }
    }

    /**
     * Encode the page with the given pageId and emit it (and only it).
     *
     * @param pageId The id of the page to encode and emit.
     */
    public void encodePage(int pageId) {
        DisplayPageEncoder encoder = encodersById.get(pageId);
        // An unknown id is logged and nothing is emitted.
        if (encoder == null) {
            log.error("encodePageId no page", pageId);
        } else {
            log.verbose("encodePageId", pageId);
            emit(encoder.encode());
        }
    }

    /**
     * Emit encoded display page data.
     *
     * @param data the encoded page.
     */
    protected abstract void emit(@NonNull byte[] data);
}
