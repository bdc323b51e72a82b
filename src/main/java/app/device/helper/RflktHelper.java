/*
 * Drives a display device through a control point: it uploads a display configuration, keeps the
 * shown element values and page visibility in step, and turns device reports into cached state and
 * listener callbacks. A configuration load runs as a state machine kept in HelperState and fed by
 * device responses from processPacket and by a one-second tick. The load first sends the
 * configuration's hash and, only if the device rejects it, sends init, data and end packets. Value
 * and visibility changes go into per-page queues that a 200 ms timer drains one packet per tick.
 * Shared state is guarded by synchronizing on the HelperState object, and callbacks are posted to
 * the handler.
 */
package app.device.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.QueueResult;
import app.battery.DataCodec;
import app.codec.Encoder;
import app.device.api.Capability;
import app.device.api.TrainerController;
import app.display2.ButtonFlags;
import app.display2.DisplayConfig;
import app.display2.DisplayElement;
import app.display2.DisplayItem;
import app.display2.DisplayPage;
import app.display2.DisplayProperty;
import app.display2.StringElement;
import app.env.RunnablePoller;
import app.log.Log2;
import app.log.PrefixLogger;
import app.packet.Packet;
import app.sensor.model.DeviceType;
import app.util2.TypeConverter;
import device.packets.DeviceNamePacket;
import com.app.device.packet.dcp.DisplayStatePacket;
import device.protocol.dcpr.AutoPageScrollPacket;
import device.protocol.dcpr.BacklightPacket;
import device.protocol.dcpr.ConfigVersionsPacket;
import device.protocol.dcpr.DateDisplayOptionsPacket;
import device.protocol.dcpr.DateDisplayOptionsPacket.DateFormat;
import device.protocol.dcpr.DateDisplayOptionsPacket.DayOfWeek;
import device.protocol.dcpr.DateDisplayOptionsPacket.TimeFormat;
import device.protocol.dcpr.DateDisplayOptionsPacket.WatchfaceStyle;
import device.protocol.dcpr.DatePacket;
import device.protocol.dcpr.InvertedPacket;
import device.protocol.dcpr.NotificationDisplayPacket;
import device.protocol.dcpr.PageIndexPacket;
import device.protocol.dcpr.PlaySoundPacket;
import device.protocol.dcpr.SleepOnDisconnectPacket;
import dtcp.response.ConfigHashPacket;
import dtcp.response.EndTransferPacket;
import dtcp.response.InitDataTransferPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

public class RflktHelper extends ControlPointCommandHelper implements TrainerController {
    /**
     * Size of a hash check packet: one opcode byte, one first-or-next flag byte and 16 hash bytes.
     * encodeDataPacket also uses it as the most hash bytes placed after the two header bytes of a
     * 20-byte data packet, since 2 + 18 = 20.
     */
    private static final int HASH_PACKET_SIZE = 18;
    /**
     * Every data packet buffer is this many bytes, and sendNextDataPacket writes the whole backing
     * array, so a packet whose content is shorter goes out padded with zero bytes.
     */
    private static final int BUFFER_SIZE = 20;
    private static final long POLL_TIMEOUT_MS = 10000L;
    private static final long RESPONSE_TIMEOUT_MS = 10000L;
    private static final long STATUS_TIMEOUT_MS = 10000L;
    /**
     * The time limit each non-idle transfer state compares against stateTimer's elapsed time;
     * setState restarts that timer on entry to a state, and each accepted data packet restarts it
     * again, so the limit applies per step rather than to the whole load.
     */
    private static final long TIMEOUT_MS = 10000L;
    private static final String TAG = "RFLKT_Helper";
    /**
     * setState replaces this logger's prefix with the current transfer state name, so log lines
     * show which phase of a load they came from.
     */
    private static final PrefixLogger LOG = new PrefixLogger(TAG);
    /**
     * Phases of a configuration load. The usual path is READY, then SENDING_HASH; if the device
     * accepts the whole hash the load ends there, otherwise WAIT_INIT_TRANSFER_RSP, SENDING_DATA
     * and WAIT_END_TRANSFER_RSP follow before returning to READY. Any failure or timeout also
     * returns to READY through finishLoad.
     */
    private enum TransferState {
        READY,
        SENDING_DATA,
        SENDING_HASH,
        WAIT_END_TRANSFER_RSP,
        WAIT_INIT_TRANSFER_RSP
    }
    /**
     * Logs the bytes as hex, eight per line under the given tag. For 10 bytes this gives a line of
     * 8 and then a line of 2; for an empty array, or a length that is a multiple of 8, the final
     * call logs an empty line.
     */
    private static void logBytes(String s, byte[] data) {
        int limit = 8;
        int count = 0;
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            String hex = TypeConverter.toHex(b);
            sb.append(hex).append(" ");
            count++;
            if (count == limit) {
                String line = sb.toString().trim();
                LOG.info(s, line);
                count = 0;
                sb = new StringBuilder();
            }
        }
        String line = sb.toString().trim();
        LOG.info(s, line);
    }
    /**
     * Progress of one configuration upload. data is the binary configuration and hash is
     * DataCodec.encode of it; the two offsets record how much of each has been sent, packetCounter
     * numbers data packets, and bytesWritten counts bytes written for progress. An instance lives
     * in HelperState.transfer only while a load is running.
     */
    private static class ConfigTransfer {
        final byte[] data;
        int dataOffset;
        final byte[] hash;
        int hashOffset;
        final int checksum;
        final int totalSize;
        int packetCounter;
        int bytesWritten;
        public ConfigTransfer(@NonNull byte[] data, @NonNull byte[] hash) {
            this.dataOffset = 0;
            this.hashOffset = 0;
            this.packetCounter = 0;
            this.bytesWritten = 0;
            this.data = data;
            // The checksum is computed once from the full data here and later placed in the end
            // transfer packet.
            this.checksum = DataCodec.checksum(data);
            this.hash = hash;
            // Progress is measured against hash plus data, because data packets resend the hash
            // ahead of the configuration bytes.
            this.totalSize = data.length + hash.length;
        }
        /**
         * Integer percentage of totalSize written: 150 bytes of 400 gives 15000 / 400 = 37.
         * bytesWritten also counts the two header bytes of each packet, so it can pass totalSize,
         * and the result is capped at 100.
         */
        public int progressPercent() {
            int percent = this.bytesWritten * 100 / this.totalSize;
            return Math.min(100, percent);
        }
    }
    /**
     * One pending change to a page's hidden flag. It encodes as exactly two bytes, the page index
     * and then 1 or 0; ByteArrayOutputStream.write keeps only the low 8 bits of the index, so
     * indexes above 255 wrap.
     */
    private static class PageHiddenUpdate {
        private final boolean hidden;
        private final int pageIndex;
        public PageHiddenUpdate(int pageIndex, boolean hidden) {
            this.pageIndex = pageIndex;
            this.hidden = hidden;
        }
        public ByteArrayOutputStream toBytes() {
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            sb.write(this.pageIndex);
            sb.write(this.hidden ? 1 : 0);
            return sb;
        }
    }
    /**
     * Update bookkeeping for one page. items holds every update slot for the page's named
     * elements, and queue holds, in FIFO order, the slots whose element has changed and still has
     * to be sent to the device.
     */
    private static class PageQueue {
        /**
         * Every update slot on this page, searched by applyProperty; queued or not, a slot stays
         * in this list for the life of the PageQueue.
         */
        @NonNull
        private final List<PageQueueItem> items;
        /**
         * Slots waiting to be sent. PageQueueItem.equals compares element index and update type,
         * so contains() in applyProperty keeps a slot from being queued twice.
         */
        @NonNull
        private final Queue<PageQueueItem> queue;
        private final int pageIndex;
        @NonNull
        private final String tag;
        /**
         * Builds slots from the page's flattened elements, skipping those with a null or empty
         * qualified name. A non-constant string element gets a value slot (type 0) that is queued
         * at once, so the first drain after a load sends the current strings. Every named element
         * also gets a visibility slot (type 9).
         */
        PageQueue(@NonNull DisplayPage displayPage) {
            this.items = new ArrayList<>();
            this.queue = new LinkedList<>();
            this.pageIndex = displayPage.getPageIndex();
            this.tag = "PageQueue-" + displayPage.getPageIndex();
            List<DisplayElement> elementList = displayPage.getFlattenedElements();
            for (DisplayElement displayElement : elementList) {
                String qualifiedName = displayElement.getQualifiedName();
                if (qualifiedName != null && !qualifiedName.isEmpty()) {
                    if (displayElement instanceof StringElement
                            && !((StringElement) displayElement).isConstant()) {
                        PageQueueItem stringItem = new PageQueueItem(displayElement, 0);
                        this.items.add(stringItem);
                        this.queue.add(stringItem);
                    }
                    // Visibility slots are only listed here; they enter the queue once
                    // applyProperty sees their visibility actually change.
                    items.add(new PageQueueItem(displayElement, 9));
                }
            }
        }
        /**
         * Drops only the pending slots. The elements keep the values already applied to them, so
         * those values are not resent unless they change again.
         */
        public void clearQueue() {
            this.queue.clear();
        }
        public int getPageIndex() {
            return this.pageIndex;
        }
        /**
         * Callers check this before popItem, because Queue.remove throws NoSuchElementException on
         * an empty queue.
         */
        public boolean hasPendingItems() {
            return this.queue.size() > 0;
        }
        /**
         * Returns the next slot without removing it, or null on an empty queue, so the sender can
         * first check whether it fits into the current packet.
         */
        @Nullable
        public PageQueueItem peekItem() {
            return this.queue.peek();
        }
        /**
         * Removes and returns the head slot; it throws rather than returning null when the queue
         * is empty.
         */
        @Nullable
        public PageQueueItem popItem() {
            PageQueueItem item = this.queue.remove();
            LOG.verbose(this.tag, "pop", item);
            return item;
        }
        // TRUE if a value changed, FALSE if matched but unchanged, null if no element matched
        @Nullable
        Boolean applyProperty(@NonNull String key, int propType, @NonNull Object value) {
            // Checks every slot, since the key and type may match more than one element on the
            // page. A changed slot is queued only if not already pending; a pending slot needs no
            // second entry because the element is encoded at send time, so it carries the newest
            // value. For example, two quick text changes to one element before a drain produce one
            // queued slot with the second text.
            boolean found = false;
            boolean applied = false;
            for (PageQueueItem item : items) {
                if (!item.matchesKey(key, propType)) {
                    continue;
                }
                found = true;
                if (item.applyValue(propType, value)) {
                    applied = true;
                    LOG.verbose(this.tag, "setProperty", propType, key, value);
                    if (!queue.contains(item)) {
                        queue.add(item);
                    }
                }
            }
            // found without applied means the key exists here but the value was already current,
            // which lets setProperty2 tell "unchanged" apart from "no such element".
            if (found) {
                if (applied) {
                    return true;
                } else {
                    return false;
                }
            }
            return null;
        }
        @Override
        public String toString() {
            return this.tag;
        }
    }
    /**
     * One update slot: a display element paired with update type 0 (string value) or 9
     * (visibility). index is taken from the element at construction and is what equals and
     * hashCode use.
     */
    private static class PageQueueItem {
        final int updateType;
        @NonNull
        final DisplayElement element;
        final int index;
        PageQueueItem(@NonNull DisplayElement element, int updateType) {
            this.updateType = updateType;
            this.element = element;
            this.index = element.getIndex();
        }
        /**
         * Encodes the element's update for its type at call time. If encodeUpdate throws, the
         * message is logged and null is returned.
         */
        @Nullable
        ByteArrayOutputStream getUpdateData() {
            ByteArrayOutputStream bs = null;
            try {
                return this.element.encodeUpdate(this.updateType);
            } catch (Exception e) {
                LOG.error("getUpdateData", e.getMessage());
                return bs;
            }
        }
        /**
         * The element's qualified name; PageQueue's constructor only creates slots for elements
         * whose name is non-null and non-empty.
         */
        @NonNull
        String getUpdateKey() {
            return this.element.getQualifiedName();
        }
        /**
         * Both the name and the update type must match, so a string update never reaches the
         * visibility slot of the same element, and the reverse.
         */
        boolean matchesKey(String str, int type) {
            String qualifiedName = this.element.getQualifiedName();
            if (qualifiedName.equals(str)) {
                if (this.updateType == type) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }
        /**
         * Applies a value and reports whether the element changed. Type 9 needs a Boolean and sets
         * visibility only when it differs; type 0 needs a String and a StringElement and sets it
         * only when different. Any other type raises AssertionError. A string sent to a non-string
         * element is logged and returns false, so the caller counts it as found but schedules
         * nothing.
         */
        boolean applyValue(int type, @NonNull Object value) {
            boolean changed = false;
            boolean applied = false;
            if (type != 0) {
                if (type != 9) {
                    throw new AssertionError(DisplayProperty.nameOf(type));
                }
                Boolean data = (Boolean) value;
                if (this.element.isVisible() != data) applied = true;
                // changed takes applied's value here, so the setter runs only for a real change
                // and the result reflects it.
                if (changed = applied) element.setVisible(data);
            } else {
                DisplayElement displayElement = this.element;
                if (displayElement instanceof StringElement) {
                    String data = (String) value;
                    StringElement stringElement = (StringElement) displayElement;
                    // Compares with equals on the current value, so sending the same text again
                    // returns false and nothing is queued.
                    if (!stringElement.getValue().equals(data)) {
                        changed = true;
                    }
                    if (changed) stringElement.setValue(data);
                } else {
                    LOG.error("setProperty trying to set string value for a non string element");
                    return false;
                }
            }
            return changed;
        }
        /**
         * Two slots are equal when they share element index and update type, whatever element
         * object they hold; this is what queue.contains relies on.
         */
        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (PageQueueItem.class != o.getClass()) return false;
            PageQueueItem other = (PageQueueItem) o;
            if (this.index != other.index) return false;
            if (this.updateType != other.updateType) return false;
            return true;
        }
        /**
         * Uses index alone, which stays consistent with equals since equal slots have equal
         * indexes. Index 2 gives (2 + 31) * 31 = 1023.
         */
        @Override
        public final int hashCode() {
            return (this.index + 31) * 31;
        }
        @Override
        public String toString() {
            return "PageQueueItem [updateType=" + this.updateType + ", getUpdateKey()=" + getUpdateKey() + "]";
        }
    }
    /**
     * Press-detection phases. PRESSED: held, timing a long press. PRESSED_COMPLETE: long press
     * already reported, waiting for release. RELEASED_READY: idle. RELEASED_WAITING_FOR_DOUBLE:
     * released once, waiting for a second press.
     */
    private enum ButtonPhase {
        PRESSED,
        PRESSED_COMPLETE,
        RELEASED_READY,
        RELEASED_WAITING_FOR_DOUBLE
    }
    /**
     * Turns raw pressed/released reports for one button into SINGLE, DOUBLE or LONG notifications.
     * It is an inner class so its timer can call notifyButtonPressed on the helper.
     */
    private class Button2 {
        final int buttonNumber;
        final String buttonName;
        final boolean repeatable;
        /**
         * Polls every 100 ms while a press is being timed. After 2000 ms in PRESSED it reports
         * LONG and moves to PRESSED_COMPLETE. After 500 ms in RELEASED_WAITING_FOR_DOUBLE it
         * reports SINGLE and returns to RELEASED_READY. Each of these, and RELEASED_READY, stops
         * the timer.
         */
        @NonNull
        final RunnablePoller timer = RunnablePoller.create(100, TAG + ".Button", new Runnable() {
            // Example: pressed, released 300 ms later; handleRelease restarts the timer, and if no
            // press comes within 500 ms this callback reports SINGLE. If the button is held 2 s
            // instead, LONG is reported while it is still down.
            public void run() {
                switch (Button2.this.phase) {
                    case RELEASED_READY:
                        Button2.this.timer.stop();
                        return;
                    case PRESSED:
                        if (Button2.this.timer.getElapsed() >= 2000) {
                            PrefixLogger logger = LOG;
                            Object[] args = new Object[3];
                            args[0] = Button2.this.buttonName;
                            args[1] = "timeout in";
                            args[2] = Button2.this.phase;
                            logger.info(args);
                            Button2.this.phase = ButtonPhase.PRESSED_COMPLETE;
                            notifyButtonPressed(Button2.this.buttonNumber, TrainerController.ValueType.LONG);
                            Button2.this.timer.stop();
                            return;
                        }
                        return;
                    case RELEASED_WAITING_FOR_DOUBLE:
                        if (Button2.this.timer.getElapsed() >= 500) {
                            PrefixLogger logger = LOG;
                            Object[] args = new Object[3];
                            args[0] = Button2.this.buttonName;
                            args[1] = "timeout in";
                            args[2] = Button2.this.phase;
                            logger.info(args);
                            Button2.this.phase = ButtonPhase.RELEASED_READY;
                            notifyButtonPressed(Button2.this.buttonNumber, TrainerController.ValueType.SINGLE);
                            Button2.this.timer.stop();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        });
        @NonNull
        ButtonPhase phase = ButtonPhase.RELEASED_READY;
        Button2(int buttonNumber, boolean repeatable) {
            this.buttonNumber = buttonNumber;
            this.buttonName = "Button-" + buttonNumber;
            this.repeatable = repeatable;
        }
        int getButtonNumber() {
            return this.buttonNumber;
        }
        /**
         * From RELEASED_READY a press starts long-press timing. A press while waiting for a double
         * reports DOUBLE at once and stops the timer, so no SINGLE follows. Presses in the two
         * pressed phases are ignored.
         */
        void handlePress() {
            LOG.info(this.buttonName, "handlePress in", this.phase);
            switch (this.phase) {
                case RELEASED_READY:
                    this.phase = ButtonPhase.PRESSED;
                    this.timer.start();
                    return;
                case RELEASED_WAITING_FOR_DOUBLE:
                    this.phase = ButtonPhase.RELEASED_READY;
                    notifyButtonPressed(this.buttonNumber, TrainerController.ValueType.DOUBLE);
                    this.timer.stop();
                    return;
                default:
                    return;
            }
        }
        /**
         * Releasing from PRESSED starts the double-press window; restart makes the 500 ms count
         * from the release, not from the press. Releasing after a reported long press only returns
         * to idle, so a long press produces just the LONG notification.
         */
        void handleRelease() {
            LOG.info(this.buttonName, "handleRelease in", this.phase);
            switch (this.phase) {
                case PRESSED:
                    this.phase = ButtonPhase.RELEASED_WAITING_FOR_DOUBLE;
                    this.timer.restart();
                    return;
                case PRESSED_COMPLETE:
                    this.phase = ButtonPhase.RELEASED_READY;
                    return;
                default:
                    return;
            }
        }
        /**
         * Pressed means either PRESSED or PRESSED_COMPLETE; isSupportedBy and updatePressed read
         * this.
         */
        boolean isPressed() {
            ButtonPhase buttonPhase = this.phase;
            if (buttonPhase != ButtonPhase.PRESSED) {
                if (buttonPhase == ButtonPhase.PRESSED_COMPLETE) {
                    return true;
                } else {
                    return false;
                }
            }
            return true;
        }
        /**
         * Feeds one reported state into the phase logic and returns true when it caused a press or
         * release. For non-repeatable buttons the reported flag is inverted first, so on those
         * device types a false bit counts as pressed. Example: non-repeatable button at rest,
         * report false becomes true, differs from not-pressed, and handlePress runs.
         */
        boolean updatePressed(boolean isPressed) {
            boolean currentlyPressed = isPressed();
            if (!this.repeatable) {
               isPressed = !isPressed;
            }
            if (isPressed != currentlyPressed) {
                if (isPressed) {
                    handlePress();
                } else {
                    handleRelease();
                }
                return true;
            }
            return false;
        }
    }
    /**
     * All mutable helper state. Every access in this class synchronizes on the instance, and the
     * transfer state machine, packet handling and the update timer all share it.
     */
    private static class HelperState {
        /**
         * Button trackers keyed by their button bit value (1, 2, 4, 8 and, for some device types,
         * 16); isSupportedBy looks up by that value and display state packets update every entry.
         */
        @SuppressLint("UseSparseArrays")
        @NonNull
        final Map<Integer, Button2> buttons;
        /**
         * Last delay given to isSupported; onConnected sends it again after each connection.
         */
        int autoScrollDelay;
        boolean colorInverted;
        DisplayConfig displayConfig;
        /**
         * Page index last reported by the device, -1 until the first page index or display state
         * report.
         */
        int pageIndex;
        @NonNull
        List<PageQueue> pageQueues;
        /**
         * Holds the backlight percent from the last successful backlight response; getSampleRate
         * returns it.
         */
        int pageIndexCount;
        /**
         * Versions from the last successful config versions response, null before one arrives;
         * chooseConfigVersion picks the highest valid entry.
         */
        int[] configVersions;
        /**
         * The four display option fields cache the last successful display options response and
         * are returned by their getters.
         */
        DayOfWeek displayOptionsB;
        DateFormat displayOptionsA;
        TimeFormat displayOptionsC;
        WatchfaceStyle displayOptionsD;
        /**
         * Page hidden changes waiting to be sent, drained in FIFO order by sendQueuedPageUpdates.
         */
        Queue<PageHiddenUpdate> pageHiddenUpdates;
        /**
         * Outcome of the most recent finished load, set by notifyLoadComplete; null until one
         * finishes.
         */
        TrainerController.Status loadResult;
        @NonNull
        TransferState transferState;
        /**
         * Non-null only during a load; isEnabled and getPriority read it to report that a load is
         * running and its progress.
         */
        ConfigTransfer transfer;
        /**
         * Set by initButtons per device type; hasDevice refuses to play sounds while it is false.
         */
        boolean soundsEnabled;
        HelperState() {
            this.autoScrollDelay = 0;
            this.buttons = new HashMap<>();
            this.loadResult = null;
            this.pageIndex = -1;
            this.pageQueues = new ArrayList<>();
            this.pageHiddenUpdates = new LinkedList<>();
            this.transferState = TransferState.READY;
        }
    }
    /**
     * Inputs to the transfer state machine: the four device responses, the stateTimer tick, and
     * the two user requests from startFor.
     */
    private enum HelperEvent {
        config_hash_rsp_rcvd,
        data_packet_rsp_rcvd,
        end_transfer_rsp_rcvd,
        init_transfer_rsp_rcvd,
        timer_tick,
        user_delete_config,
        user_load_config
    }
    /**
     * Local page-scroll timer for device types that cannot scroll by themselves; each tick calls
     * isCalibrated, which shows the next visible page.
     */
    @NonNull
    private final RunnablePoller autoScrollTimer;
    /**
     * Copy-on-write set, so the posted notify runnables can iterate while callbacks are added or
     * removed from other threads.
     */
    @NonNull
    private final CopyOnWriteArraySet<TrainerController.Callback> listeners;
    @NonNull
    private final Context context;
    @NonNull
    private final HelperState helperState;
    /**
     * Ticks once a second while a load is in progress; setState stops it in READY and restarts it
     * in any other state.
     */
    @NonNull
    private final RunnablePoller stateTimer;
    /**
     * Ticks every 200 ms while updates are pending; setProperty2 and setFlag start it, and it
     * stops itself once nothing is left.
     */
    @NonNull
    private final RunnablePoller updateTimer;
    public RflktHelper(@NonNull ControlPointProvider controlPointProvider, @NonNull Context context) {
        super(controlPointProvider, 57350);
        // Scrolling forward reuses isCalibrated, which moves to the next visible page and wraps
        // from the last to the first.
        this.autoScrollTimer = RunnablePoller.create(1000, TAG + ".AutoScroll", new Runnable() {
            @Override
            public void run() {
                isCalibrated();
            }
        });
        this.stateTimer = RunnablePoller.create(1000, TAG + ".SM", new Runnable() {
            @Override
            public void run() {
                handleEvent(HelperEvent.timer_tick);
            }
        });
        this.updateTimer = RunnablePoller.create(200, TAG + ".UpdateElement", new Runnable() {
            @Override
            public void run() {
                // Element value and visibility updates go before page hidden updates, and each
                // tick sends at most one packet.
                if (sendNextPacketForAnyPage()) return;
                if (sendQueuedPageUpdates()) return;
                LOG.verbose("onPoll no more element updates. Stop polling");
                updateTimer.stop();
            }
        });
        this.listeners = new CopyOnWriteArraySet<>();
        this.helperState = new HelperState();
        this.context = context;
        // The connection's device type may not be known yet; then initButtons leaves the map empty
        // and a later device name packet fills it.
        initButtons(controlPointProvider.getConnection());
        setState(TransferState.READY);
    }
    /**
     * Packs queued page hidden updates into one packet. Each update is 2 bytes, so eight (16
     * bytes) fit into the 17 free bytes; with 10 queued, 8 go now and 2 on the next tick. Returns
     * whether anything was sent, which tells the update timer whether to keep polling.
     */
    private boolean sendQueuedPageUpdates() {
        // at most 17 bytes of updates fit into one packet
        int free = 0x11;
        List<ByteArrayOutputStream> updates = new ArrayList<ByteArrayOutputStream>();
        synchronized (this.helperState) {
            for (;;) {
                if (helperState.pageHiddenUpdates.isEmpty()) break;
                PageHiddenUpdate pageHiddenUpdate = helperState.pageHiddenUpdates.peek();
                ByteArrayOutputStream stream = pageHiddenUpdate.toBytes();
                if (free >= stream.size()) {
                    helperState.pageHiddenUpdates.remove();
                    updates.add(stream);
                    free -= stream.size();
                } else {
                    // An update larger than an empty packet's space could never be sent, so it
                    // raises AssertionError instead of leaving the queue stuck.
                    if (free == 0x11) {
                        throw new AssertionError("PageQueueItem too big " + Arrays.toString(stream.toByteArray()));
                    }
                    break;
                }
            }
        }
        if (updates.size() > 0) {
            LOG.verbose("SendPageUpdates sending", updates.size());
            sendPageUpdates(updates);
            return Boolean.TRUE;
        }
        LOG.warn("SendPageUpdates nothing to send");
        return Boolean.FALSE;
    }
    /**
     * Returns a copy, so callers cannot change the cached versions, or null before the device has
     * reported them.
     */
    @Override
    public int[] getValues() {
        synchronized (this.helperState) {
            if (this.helperState.configVersions == null) {
                return null;
            }
            return Arrays.copyOf(this.helperState.configVersions, this.helperState.configVersions.length);
        }
    }
    @Override
    public WatchfaceStyle getConnectionState() {
        synchronized (this.helperState) {
            return this.helperState.displayOptionsD;
        }
    }
    @Override
    public DayOfWeek getRole() {
        synchronized (this.helperState) {
            return this.helperState.displayOptionsB;
        }
    }
    @Override
    public DateFormat getCategory() {
        synchronized (this.helperState) {
            return this.helperState.displayOptionsA;
        }
    }
    @Override
    public TimeFormat getTimeFormat() {
        synchronized (this.helperState) {
            return this.helperState.displayOptionsC;
        }
    }
    /**
     * Sends a date read request and returns whether the write was queued without error; true does
     * not mean the device has answered.
     */
    @Override
    public boolean isStarted() {
        LOG.debug("sendGetDate");
        byte[] data = DatePacket.encodeGet();
        QueueResult res = this.writeBytesTo(57350, data, 77);
        return res.isOk();
    }
    /**
     * Sends the calendar's date to the device; onConnected calls this with the current time.
     */
    @Override
    public boolean setDeadline(Calendar calendar) {
        LOG.debug("sendSetDate", calendar);
        byte[] data = DatePacket.encodeSet(calendar);
        QueueResult res = this.writeBytesTo(57350, data, 77);
        return res.isOk();
    }
    // Returns 116 when a data packet was encoded, 86 when the end transfer packet was encoded
    private int encodeDataPacket(ByteBuffer target) {
        // Fills target with the next transfer packet. While configuration bytes remain, the packet
        // is opcode 5, a counter byte, any unsent hash bytes (up to 18) and then as many data
        // bytes as fit in 20. With a 32-byte hash and 100 data bytes: packet 1 carries 18 hash
        // bytes, packet 2 carries 14 hash and 4 data, packet 3 carries 18 data. Once data is used
        // up, the end transfer packet with the checksum goes into target and 86 is returned;
        // otherwise 116.
        synchronized (helperState) {
            byte[] data = this.helperState.transfer.data;
            byte[] hash = this.helperState.transfer.hash;
            ByteBuffer tmpBuffer = ByteBuffer.allocate(BUFFER_SIZE);
            int bytesLeftData = data.length - this.helperState.transfer.dataOffset;
            int lastPacket;
            if (bytesLeftData > 0) {
                LOG.debug("encodeDataPacket. bytesLeft=" + bytesLeftData);
                lastPacket = 116;
                // Both offsets are zero only for the first packet after handleSendingHashEvent
                // resets them, so numbering starts again at 0 for each data transfer.
                if (this.helperState.transfer.dataOffset == 0 && this.helperState.transfer.hashOffset == 0) {
                    this.helperState.transfer.packetCounter = 0;
                }
                tmpBuffer.put((byte) 5);
                int counter = this.helperState.transfer.packetCounter++;
                // The counter is cast to a byte, so packet 256 carries 0 again.
                tmpBuffer.put((byte) counter);
                int hashlen;
                // The hash goes before any data, so a configuration's data bytes only start once
                // its hash bytes have all been placed.
                if (this.helperState.transfer.hashOffset < hash.length) {
                    LOG.debug("encode hash packet");
                    hashlen = hash.length - this.helperState.transfer.hashOffset;
                    int size = Math.min(HASH_PACKET_SIZE, hashlen);
                    for (int i = 0; i < size; ++i) {
                        tmpBuffer.put(hash[this.helperState.transfer.hashOffset + i]);
                    }
                    this.helperState.transfer.hashOffset += size;
                }
                int bytesLeftBuffer = tmpBuffer.remaining();
                // Data fills only the space left after the header and hash bytes; with a full
                // 18-byte hash chunk no room remains and no data is sent in that packet.
                if (bytesLeftBuffer > 0) {
                    int size = Math.min(bytesLeftBuffer, bytesLeftData);
                    for (int i = 0; i < size; ++i) {
                        tmpBuffer.put(data[this.helperState.transfer.dataOffset + i]);
                    }
                    this.helperState.transfer.dataOffset += size;
                }
            } else {
                LOG.debug("encodeDataPacket no bytes left");
                byte[] transferPacket = EndTransferPacket.encodeTransferSize(this.helperState.transfer.checksum);
                byte[] bs = transferPacket;
                for (byte b : bs) {
                    target.put(b);
                }
                lastPacket = 86;
            }
            // Copies the bytes up to the buffer's position into target. In the end transfer branch
            // nothing was put into the temporary buffer, so this copies nothing.
            if (tmpBuffer.hasArray()) {
                int remainingPost = tmpBuffer.position();
                for (int i2 = 0; i2 < remainingPost; ++i2) {
                    target.put(tmpBuffer.get(i2));
                }
            }
            return lastPacket;
        }
    }
    /**
     * Ends a load in any outcome: clears the transfer, stores and posts the result, returns to
     * READY (which stops stateTimer), then calls isStringSupported(TAG), which the log names as
     * releasing exclusive mode taken by setStringValues when the load began.
     */
    private void finishLoad(TrainerController.Status stat, String reason) {
        LOG.debugOrError(stat.isSuccess(), "goto_READY", stat, reason);
        synchronized (this.helperState) {
            this.helperState.transfer = null;
        }
        this.notifyLoadComplete(stat);
        this.setState(TransferState.READY);
        LOG.info("releaseExclusiveMode");
        this.isStringSupported(TAG);
    }
    @Override
    public TrainerController.Status getError() {
        synchronized (this.helperState) {
            return this.helperState.loadResult;
        }
    }
    /**
     * Routes an event to the handler for the current transfer state. It returns a status for user
     * requests and null for device responses and ticks, whose effects come through callbacks
     * instead.
     */
    @Nullable
    private TrainerController.Status handleEvent(@NonNull HelperEvent event, @NonNull Object... args) {
        TransferState state = this.getTransferState();
        if (event != HelperEvent.timer_tick) {
            LOG.verbose("handleEvent", event, "in", state);
        }
        switch (state) {
            case READY:
                return handleIdleEvent(event, args);
            case SENDING_HASH:
                return handleSendingHashEvent(event, args);
            case WAIT_INIT_TRANSFER_RSP:
                return handleWaitInitRspEvent(event, args);
            case SENDING_DATA:
                return handleSendingDataEvent(event);
            case WAIT_END_TRANSFER_RSP:
                return handleWaitEndRspEvent(event);
            default:
                throw new AssertionError("Unexpected enum constant "+state);
        }
    }
    /**
     * Idle handling. A delete drops the local configuration, page queues and transfer, then writes
     * a single byte; its status only reflects whether that write was queued. A load builds page
     * queues, serializes the configuration, starts exclusive mode and the hash check. Device
     * responses that arrive while idle are logged and ignored.
     */
    @NonNull
    private TrainerController.Status handleIdleEvent(@NonNull HelperEvent event, @NonNull Object[] args) {
        synchronized (this.helperState) {
            switch (event) {
                case user_delete_config:
                    this.helperState.displayConfig = null;
                    this.helperState.pageQueues.clear();
                    this.helperState.transfer = null;
                    QueueResult res = writeByteTo(57351, (byte) 12, 114);
                    if (res.isOk()) {
                        return TrainerController.Status.SUCCESS;
                    } else {
                        return TrainerController.Status.CONNECTION_ERROR;
                    }
                case user_load_config:
                    // startFor only sends this event with a non-null configuration.
                    this.helperState.displayConfig = (DisplayConfig) args[0];
                    if (helperState.displayConfig == null) {
                        throw new AssertionError();
                    }
                    // Page queues are rebuilt from the new configuration, so updates still pending
                    // for the previous one are dropped.
                    this.helperState.pageQueues.clear();
                    for (DisplayPage page : this.helperState.displayConfig.getPages()) {
                        this.helperState.pageQueues.add(new PageQueue(page));
                    }
                    // The version comes from the device's reported versions when valid, otherwise
                    // from the device type.
                    int configVersion = RflktHelper.chooseConfigVersion(this.helperState.configVersions, this.getHelper().getConnection());
                    try {
                        byte[] configData = this.helperState.displayConfig.binaryRepresentation(configVersion);
                        // Any exception from serialization or hashing lands in the catch below and
                        // returns CONFIG_ERROR, leaving the state READY.
                        byte[] hashData = DataCodec.encode(configData);
                        this.helperState.transfer = new ConfigTransfer(configData, hashData);
                        boolean acquired;
                        // This one device type asks for exclusive mode on an extra identifier as
                        // well.
                        if (getHelper().getConnection() == DeviceType.TIMEX_M054) {
                            acquired = this.setStringValues(TAG, 57351, 57350, 57353);
                        } else {
                            acquired = this.setStringValues(TAG, 57351, 57350);
                        }
                        if (acquired) {
                            LOG.info("requestExclusiveMode OK");
                            // The first hash packet goes out before the state changes; setState
                            // then starts stateTimer, so the timeout counts from this point.
                            this.sendNextHashPacket();
                            this.setState(TransferState.SENDING_HASH);
                            return TrainerController.Status.SUCCESS;
                        }
                        LOG.error("requestExclusiveMode FAILED");
                        // Without exclusive mode the transfer is discarded, so isEnabled and
                        // getPriority do not report a load that never started.
                        this.helperState.transfer = null;
                        return TrainerController.Status.BUSY;
                    } catch (Exception e) {
                        LOG.error(e.getMessage());
                        e.printStackTrace();
                        return TrainerController.Status.CONFIG_ERROR;
                    }
                case timer_tick:
                case config_hash_rsp_rcvd:
                case init_transfer_rsp_rcvd:
                case data_packet_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                    LOG.error("Unexpected event", event, "in state", this.getTransferState());
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }
    /**
     * Data phase. Each data packet response sends the next packet: TRUE restarts stateTimer so
     * every packet gets a full timeout, FALSE means the end transfer packet went out and the
     * machine waits for its response, and null ends the load with CONNECTION_ERROR. New loads or
     * deletes are refused while this runs.
     */
    private TrainerController.Status handleSendingDataEvent(HelperEvent event) {
        synchronized (this.helperState) {
            switch (event) {
                case user_delete_config:
                    return TrainerController.Status.LOAD_ALREADY_IN_PROGRESS;
                case user_load_config:
                    return TrainerController.Status.LOAD_ALREADY_IN_PROGRESS;
                case timer_tick:
                    long elapsed = this.stateTimer.getElapsed();
                    // Logs a reminder only when elapsed is an exact multiple of 5000 ms.
                    if (elapsed % 5000 == 0) {
                        LOG.info("Still ", this.getTransferState());
                    }
                    // With 1-second ticks, the load ends with TIMEOUT on the first tick at or
                    // after TIMEOUT_MS without a response.
                    if (elapsed >= TIMEOUT_MS) {
                        this.finishLoad(TrainerController.Status.TIMEOUT, "data packet response timout");
                    }
                    return null;
                case config_hash_rsp_rcvd:
                case init_transfer_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                    LOG.error("Unexpected event", event, "in state", this.getTransferState());
                    return null;
                case data_packet_rsp_rcvd:
                    Boolean sentPacket = sendNextDataPacket();
                    if (sentPacket != null) {
                        if (sentPacket.booleanValue()) {
                            stateTimer.restart();
                        } else {
                            this.setState(TransferState.WAIT_END_TRANSFER_RSP);
                        }
                    } else {
                        this.finishLoad(TrainerController.Status.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                    }
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }
    /**
     * Hash check phase. The hash goes out 16 bytes at a time and the device answers each piece. If
     * every piece is accepted the load succeeds without sending data; if any piece is rejected,
     * both offsets are reset and a full data transfer starts with an init packet.
     */
    @Nullable
    private TrainerController.Status handleSendingHashEvent(@NonNull HelperEvent event, @NonNull Object[] args) {
        synchronized (this.helperState) {
            switch (event) {
                case user_delete_config:
                    return TrainerController.Status.LOAD_ALREADY_IN_PROGRESS;
                case user_load_config:
                    return TrainerController.Status.LOAD_ALREADY_IN_PROGRESS;
                case timer_tick:
                    long elapsed = this.stateTimer.getElapsed();
                    if (elapsed % 5000 == 0) {
                        LOG.info("Still ", this.getTransferState());
                    }
                    if (elapsed >= TIMEOUT_MS) {
                        this.finishLoad(TrainerController.Status.TIMEOUT, "hash packet response timout");
                    }
                    return null;
                case config_hash_rsp_rcvd:
                    ConfigHashPacket hashRsp = (ConfigHashPacket) args[0];
                    if (hashRsp.isSuccess()) {
                        LOG.debug("DTCPR_ConfigHashPacket OK");
                        // hashOffset equals the hash length only after the last piece was sent, so
                        // this success answers the final piece.
                        if (this.helperState.transfer.hashOffset == this.helperState.transfer.hash.length) {
                            this.finishLoad(TrainerController.Status.SUCCESS, "Hash check match");
                            // After success the page index is requested, so helperState.pageIndex
                            // and the page-index listeners get the current page; sleep on
                            // disconnect is then turned off.
                            isRunning();
                            sendSetSleepOnDisconnect(false);
                        } else {
                            this.sendNextHashPacket();
                        }
                    } else {
                        LOG.debug("DTCPR_ConfigHashPacket NOK");
                        // Resetting both offsets makes encodeDataPacket resend the hash from the
                        // start ahead of the data and restart packet numbering at 0.
                        this.helperState.transfer.dataOffset = 0;
                        this.helperState.transfer.hashOffset = 0;
                        byte[] packet = InitDataTransferPacket.encodeInitData(this.helperState.transfer.data);
                        QueueResult res = this.writeBytesTo(57351, packet, 85);
                        this.setState(TransferState.WAIT_INIT_TRANSFER_RSP);
                    }
                    return null;
                case init_transfer_rsp_rcvd:
                case data_packet_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                    LOG.error("Unexpected event", event, "in state", this.getTransferState());
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }
    /**
     * Final phase: the end transfer response completes the load with SUCCESS and the same page
     * index request and sleep setting as a hash match; a timeout ends it with TIMEOUT.
     */
    private TrainerController.Status handleWaitEndRspEvent(HelperEvent event) {
        synchronized (this.helperState) {
            switch (event) {
                case user_delete_config:
                    return TrainerController.Status.LOAD_ALREADY_IN_PROGRESS;
                case user_load_config:
                    return TrainerController.Status.LOAD_ALREADY_IN_PROGRESS;
                case timer_tick:
                    long elapsed = this.stateTimer.getElapsed();
                    if (elapsed % 5000 == 0) {
                        LOG.info("Still ", this.getTransferState());
                    }
                    if (elapsed >= TIMEOUT_MS) {
                        this.finishLoad(TrainerController.Status.TIMEOUT, "end transfer response timout");
                    }
                    return null;
                case config_hash_rsp_rcvd:
                case init_transfer_rsp_rcvd:
                case data_packet_rsp_rcvd:
                    LOG.error("Unexpected event", event, "in state", this.getTransferState());
                    return null;
                case end_transfer_rsp_rcvd:
                    this.finishLoad(TrainerController.Status.SUCCESS, "Transfer complete");
                    isRunning();
                    sendSetSleepOnDisconnect(false);
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }
    /**
     * Waits for the device to accept the init packet and then sends the first data packet. A
     * rejected init ends the load with DEVICE_ERROR, a failed write with CONNECTION_ERROR.
     */
    private TrainerController.Status handleWaitInitRspEvent(HelperEvent event, Object[] args) {
        synchronized (this.helperState) {
            switch (event) {
                case user_delete_config:
                    return TrainerController.Status.LOAD_ALREADY_IN_PROGRESS;
                case user_load_config:
                    return TrainerController.Status.LOAD_ALREADY_IN_PROGRESS;
                case timer_tick:
                    long elapsed = this.stateTimer.getElapsed();
                    if (elapsed % 5000 == 0) {
                        LOG.info("Still ", this.getTransferState());
                    }
                    if (elapsed >= TIMEOUT_MS) {
                        this.finishLoad(TrainerController.Status.TIMEOUT, "init transfer response timout");
                    }
                    return null;
                case config_hash_rsp_rcvd:
                case data_packet_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                    LOG.error("Unexpected event", event, "in state", this.getTransferState());
                    return null;
                case init_transfer_rsp_rcvd:
                    InitDataTransferPacket initTransferRsp = (InitDataTransferPacket) args[0];
                    // the response status is ignored on API level 18 and below
                    boolean iscrapy = Build.VERSION.SDK_INT <= 18;
                    // On API level 18 and below a failed status still proceeds to the data
                    // transfer.
                    if (iscrapy || initTransferRsp.isSuccess()) {
                        Boolean sentPacket = this.sendNextDataPacket();
                        if (sentPacket != null) {
                            // With dataOffset at 0, the first call produces a data packet whenever
                            // the configuration is non-empty; an empty configuration would produce
                            // the end packet and hit the AssertionError below.
                            if (sentPacket.booleanValue()) {
                                this.setState(TransferState.SENDING_DATA);
                            } else {
                                throw new AssertionError("Only data packet should have been sent");
                            }
                        } else {
                            this.finishLoad(TrainerController.Status.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                        }
                    } else {
                        this.finishLoad(TrainerController.Status.DEVICE_ERROR, "DTCPR_InitDataTransferPacket FAILED");
                    }
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }
    /**
     * Fills the button map once per helper; a non-empty map skips all work, so later device name
     * packets do not rebuild it. Each listed device type gets its button bits, the repeatable flag
     * and the sound flag; an unlisted type is logged and leaves the map empty, so a later call can
     * still fill it.
     */
    private void initButtons(DeviceType deviceType) {
        synchronized (this.helperState) {
            if (this.helperState.buttons.size() == 0) {
                if (deviceType == DeviceType.WAHOO_RFLKT || deviceType == DeviceType.WAHOO_RFLKT_PLUS) {
                    LOG.info("initButtons", deviceType);
                    this.helperState.buttons.put(1, new Button2(1, false));
                    this.helperState.buttons.put(2, new Button2(2, false));
                    this.helperState.buttons.put(4, new Button2(4, false));
                    this.helperState.buttons.put(8, new Button2(8, false));
                    this.helperState.soundsEnabled = false;
                } else if (deviceType == DeviceType.MAGELLAN_ECHO || deviceType == DeviceType.MAGELLAN_BOISE) {
                    LOG.info("initButtons", deviceType);
                    this.helperState.buttons.put(1, new Button2(1, false));
                    this.helperState.buttons.put(2, new Button2(2, false));
                    this.helperState.buttons.put(4, new Button2(4, false));
                    this.helperState.buttons.put(8, new Button2(8, false));
                    this.helperState.buttons.put(16, new Button2(16, false));
                    this.helperState.soundsEnabled = true;
                } else if (deviceType == DeviceType.TIMEX_M054) {
                    LOG.info("initButtons", deviceType);
                    this.helperState.buttons.put(1, new Button2(1, true));
                    this.helperState.buttons.put(2, new Button2(2, true));
                    this.helperState.buttons.put(4, new Button2(4, true));
                    this.helperState.buttons.put(8, new Button2(8, true));
                    this.helperState.soundsEnabled = true;
                } else {
                    LOG.error("initButtons unexpected display device", deviceType);
                }
            }
        }
    }
    @Override
    protected void clearListeners() {
        this.listeners.clear();
    }
    /**
     * Listeners are kept in a set, so adding the same callback twice registers it once.
     */
    @Override
    public void addCallback(@NonNull final TrainerController.Callback cb) {
        this.listeners.add(cb);
    }
    /**
     * Each notify method below returns early when no listener is registered; otherwise it posts a
     * runnable to handler, so callbacks run later on that handler's thread rather than inside
     * packet handling or under the helperState lock.
     */
    private void notifyAutoPageScroll() {
        LOG.verbose("notifyAutoPageScrollRecieved");
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrainerController.Callback cb : listeners) {
                    cb.onComplete();
                }
            }
        });
    }
    /**
     * Reports the backlight percent through onCount.
     */
    private void notifyBacklightPercent(int percent) {
        LOG.verbose("notifyBacklightPercentReceived", percent);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrainerController.Callback cb : listeners) {
                    cb.onCount(percent);
                }
            }
        });
    }
    /**
     * Called from Button2 timer callbacks and from packet handling; the button number is its bit
     * value, such as 1, 2, 4, 8 or 16.
     */
    private void notifyButtonPressed(final int buttonNumber, final TrainerController.ValueType valueType) {
        LOG.verbose("notifyButtonPressed", buttonNumber, valueType);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrainerController.Callback cb : listeners) {
                    cb.onResult(buttonNumber, valueType);
                }
            }
        });
    }
    private void notifyColorInverted(final boolean colorInverted) {
        LOG.verbose("notifyColorInvertedReceived", colorInverted);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrainerController.Callback cb : listeners) {
                    cb.onFlag(colorInverted);
                }
            }
        });
    }
    /**
     * Each listener gets its own copy, so one callback changing its array cannot affect another or
     * the cached versions.
     */
    private void notifyConfigVersions(final int[] versions) {
        LOG.verbose("notifyConfigVersionsReceived", Arrays.toString(versions));
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrainerController.Callback callback : listeners) {
                    callback.onValues(Arrays.copyOf(versions, versions.length));
                }
            }
        });
    }
    private void notifyDisplayOptions(final DateFormat dateFormat, final TimeFormat timeFormat, final DayOfWeek dayOfWeek, final WatchfaceStyle watchfaceStyle) {
        LOG.verbose("notifyDisplayOptionsReceived", dateFormat, timeFormat, dayOfWeek, watchfaceStyle);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrainerController.Callback cb : listeners) {
                    cb.onStatus(dateFormat, timeFormat, dayOfWeek, watchfaceStyle);
                }
            }
        });
    }
    /**
     * The result is stored before the no-listener early return, so getError reports it even when
     * nobody is registered. Success reaches listeners through onCancel, failure through onError
     * with the status.
     */
    private void notifyLoadComplete(final TrainerController.Status stat) {
        LOG.info("notifyLoadComplete", stat);
        synchronized (this.helperState) {
            this.helperState.loadResult = stat;
        }
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (stat.isSuccess()) {
                    for (TrainerController.Callback cb : listeners) {
                        cb.onCancel();
                    }
                } else {
                    for (TrainerController.Callback cb : listeners) {
                        cb.onError(stat);
                    }
                }
            }
        });
    }
    private void notifyLoadProgress(final int progress) {
        LOG.info("notifyLoadProgressChanged", progress);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrainerController.Callback cb : listeners) {
                    cb.onProgress(progress);
                }
            }
        });
    }
    private void notifyNotificationDisplay(final boolean enabled) {
        LOG.verbose("notifyNotificationDisplayReceived", enabled);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrainerController.Callback cb : listeners) {
                    cb.onEnabled(enabled);
                }
            }
        });
    }
    private void notifyPageIndex(final int pageIndex) {
        LOG.verbose("notifyPageIndexReceived", pageIndex);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrainerController.Callback cb : listeners) {
                    cb.onIndex(pageIndex);
                }
            }
        });
    }
    /**
     * Picks the configuration format version. The highest reported version is used if it lies
     * between 1 and 3: [1, 3] gives 3. Otherwise, including a null array (-1), an empty array
     * (Integer.MIN_VALUE) or [4], one device pair falls back to 3 and every other type to 1.
     */
    private static int chooseConfigVersion(int[] configVersions, DeviceType deviceType) {
        int preferredVersion = -1;
        if (configVersions != null) {
            preferredVersion = Integer.MIN_VALUE;
            for (int version : configVersions) {
                if (version > preferredVersion) {
                    preferredVersion = version;
                }
            }
        }
        if (preferredVersion < 1 || preferredVersion > 3) {
            LOG.info("preferredVersion supported config versions unknown or invalid. Using device name to determine version", preferredVersion);
            if (deviceType == DeviceType.WAHOO_RFLKT || deviceType == DeviceType.WAHOO_RFLKT_PLUS) {
                preferredVersion = 1;
            } else if (deviceType == DeviceType.TIMEX_M054) {
                preferredVersion = 1;
            } else if (deviceType == DeviceType.MAGELLAN_ECHO || deviceType == DeviceType.MAGELLAN_BOISE) {
                preferredVersion = 3;
            } else {
                preferredVersion = 1;
            }
        }
        return preferredVersion;
    }
    /**
     * Sends every pending update for one page, a packet at a time, so they are written before the
     * page switch request that follows in setRange and hasFeature. An index outside pageQueues
     * makes List.get throw IndexOutOfBoundsException.
     */
    private void sendAllPacketsForPage(int pageIndex) {
        synchronized (this.helperState) {
            PageQueue pageQueue = this.helperState.pageQueues.get(pageIndex);
            if (pageQueue != null) {
                // sendNextPacketForPage returns true whenever it removed items from the queue,
                // even if the write failed, so this loop ends only once the page's queue is empty.
                while (sendNextPacketForPage(pageQueue)) {
                    LOG.info("sendAllPacketsForPageQueue sendNextPacketForPageQueue OK");
                }
            } else {
                LOG.error("sendAllPacketsForPageQueue no page queue found", pageIndex);
            }
        }
    }
    // TRUE if a data packet was sent, FALSE if the end transfer packet was sent, null on failure
    @Nullable
    private Boolean sendNextDataPacket() {
        // Encodes and writes the next transfer packet. After a data packet it adds the bytes
        // placed (header included) to bytesWritten and posts the progress; after the end packet it
        // returns FALSE so the caller can wait for the end response. A failed write returns null.
        // The packet code doubles as the write identifier.
        LOG.debug("sendNextDataPacket");
        ByteBuffer tmpArray = ByteBuffer.allocate(BUFFER_SIZE);
        int packetCode = this.encodeDataPacket(tmpArray);
        LOG.debug("sendNextDataPacket sending", packetCode);
        switch (packetCode) {
            case 116:
                // array() returns all 20 bytes of the buffer, not just the bytes up to position.
                byte[] buf = tmpArray.array();
                QueueResult res = this.writeBytesTo(57351, buf, packetCode);
                if (res.isOk()) {
                    int progress;
                    synchronized (this.helperState) {
                        this.helperState.transfer.bytesWritten += tmpArray.position();
                        progress = this.helperState.transfer.progressPercent();
                        if (progress > 100) {
                            progress = 100;
                        }
                    }
                    this.notifyLoadProgress(progress);
                    return true;
                }
                LOG.error("sendNextDataPacket failed to send DTCPR_DataPacket");
                return null;
            case 86:
                buf = tmpArray.array();
                res = this.writeBytesTo(57351, buf, packetCode);
                if (res.isOk()) {
                    return false;
                }
                LOG.error("sendNextDataPacket failed to send DTCPR_EndTransferPacket");
                return null;
        }
        throw new AssertionError();
    }
    /**
     * Sends the next 16 hash bytes as an 18-byte packet: opcode 10, flag 0 for the first piece and
     * 1 for later ones, then the bytes. A 32-byte hash goes as two packets flagged 0 then 1, after
     * which hashOffset equals the length. The hash length must be a multiple of 16, otherwise the
     * last read passes the end of the array. Returns false without sending if there is no
     * configuration or the hash is done.
     */
    private boolean sendNextHashPacket() {
        LOG.debug("sendNextHashPacket");
        synchronized (this.helperState) {
            if (this.helperState.displayConfig == null) {
                Log2.reportAssertion("sendNextHashPacket displayConfiguration null");
                return false;
            }
            if (this.helperState.transfer.hashOffset == this.helperState.transfer.hash.length) {
                Log2.reportAssertion("sendNextHashPacket hash finished");
                return false;
            }
            ByteBuffer packetBuffer = ByteBuffer.allocate(HASH_PACKET_SIZE);
            packetBuffer.put((byte)10);
            packetBuffer.put((byte)(this.helperState.transfer.hashOffset == 0 ? 0 : 1));
            int j = 0;
            while (j < 16) {
                byte segment = this.helperState.transfer.hash[this.helperState.transfer.hashOffset + j];
                packetBuffer.put(segment);
                ++j;
            }
            this.helperState.transfer.hashOffset += 16;
            byte[] array = packetBuffer.array();
            QueueResult result = this.writeBytesTo(57351, array, 84);
            return result.isOk();
        }
    }
    // Searches outward from the current page for a queue with pending updates
    private boolean sendNextPacketForAnyPage() {
        // Starts from the reported page, or 0 while unknown, or the last page when the index is
        // out of range, and on each round checks the start page, the page i ahead and the page i
        // behind, wrapping both ways. With 5 pages and start 1, the checks after the start are 2
        // and 0, then 3 and 4, then 4 and 3, then 0 and 2, so every page is visited. No pages, or
        // none with pending items, leave activeQueue null and return false.
        PageQueue activeQueue = null;
        int activeQueueIndex;
        synchronized (this.helperState) {
            int currentIndex = this.helperState.pageIndex;
            int queueCount = this.helperState.pageQueues.size();
            if (currentIndex < 0) {
                LOG.info("pageIndex unknown using index 0");
                currentIndex = 0;
            } else if (currentIndex >= queueCount) {
                LOG.error("sendNextPacketForPageQueue IndexOutOfBounds pageIndex=", currentIndex, "pageCount=", queueCount);
                currentIndex = queueCount - 1;
            }
            int i = 0;
            activeQueueIndex = currentIndex;
            for (;i < queueCount; i++) {
                // idx is reset to the start page on every round, so the forward and backward
                // offsets are both measured from the current page, not from the last candidate.
                int idx = activeQueueIndex;
                PageQueue candidate = this.helperState.pageQueues.get(idx);
                if (candidate.hasPendingItems()) {
                    activeQueue = candidate;
                    break;
                }
                int forwardOffset = idx + i;
                if (forwardOffset >= queueCount) {
                    forwardOffset -= queueCount;
                }
                candidate = this.helperState.pageQueues.get(forwardOffset);
                if (candidate.hasPendingItems()) {
                    activeQueue = candidate;
                    break;
                }
                idx -= i;
                if (idx < 0) {
                    idx += queueCount;
                }
                candidate = this.helperState.pageQueues.get(idx);
                if (candidate.hasPendingItems()) {
                    activeQueue = candidate;
                    break;
                }
            }
            // Sending stays inside the lock because sendNextPacketForPage does not synchronize and
            // reads and pops the shared queue.
            return this.sendNextPacketForPage(activeQueue);
        }
    }
    /**
     * Builds one page update packet: opcode 11, the page index, the item count, then the encoded
     * items, filling at most 17 bytes of items. An item too large for an empty packet raises
     * AssertionError. Callers must hold the helperState lock. Returns true whenever items were
     * taken from the queue, even if the write fails.
     */
    private boolean sendNextPacketForPage(PageQueue pageQueue) {
        if (pageQueue == null) return false;
        List<ByteArrayOutputStream> updates = new ArrayList<>();
        // at most 17 bytes of updates fit into one packet
        int free = 0x11;
        for (;;) {
            if (!pageQueue.hasPendingItems()) break;
            PageQueueItem foundItem = pageQueue.peekItem();
            ByteArrayOutputStream stream = foundItem.getUpdateData();
            // Items are taken in queue order, and packing stops at the first one that does not
            // fit, so later smaller items are not pulled ahead.
            if (free >= stream.size()) {
                pageQueue.popItem();
                updates.add(stream);
                free -= stream.size();
            } else {
                if (free == 0x11) {
                    throw new AssertionError("PageQueueItem too big " + foundItem + " " + Arrays.toString(stream.toByteArray()));
                }
                break;
            }
        }
        if (updates.isEmpty()) {
            LOG.verbose("sendNextPacketForPageQueue nothing to send");
            return false;
        }
        int pageIndex = pageQueue.getPageIndex();
        LOG.verbose("sendNextPacketForPageQueue sending", updates.size(), "items for page", pageIndex);
        Encoder encoder = new Encoder();
        encoder.writeUInt8(11);
        encoder.writeUInt8(pageIndex);
        encoder.writeUInt8(updates.size());
        for (ByteArrayOutputStream stream : updates) {
            encoder.writeBytes(stream.toByteArray());
        }
        QueueResult result = this.writeBytesTo(57351, encoder.toByteArray(), 115);
        if (!result.isOk()) {
            LOG.error("sendNextPacketForPageQueue executeWriteCommand FAILED", result);
        }
        return true;
    }
    /**
     * Builds the page hidden packet: byte 13, the update count, then the two-byte entries.
     * OutputStream.write(byte[]) declares IOException, which is why the copy is wrapped in try; on
     * that path nothing is written.
     */
    private boolean sendPageUpdates(List<ByteArrayOutputStream> updates) {
        LOG.verbose("sendPageUpdates ", updates.size());
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        sb.write(13);
        sb.write((byte)updates.size());
        for (ByteArrayOutputStream s2 : updates) {
            try {
                sb.write(s2.toByteArray());
            } catch (IOException e) {
                LOG.error("sendPageUpdates", e.getMessage());
                return false;
            }
        }
        QueueResult result = this.writeBytesTo(57351, sb.toByteArray(), 87);
        return result.isOk();
    }
    /**
     * Sends the sleep-on-disconnect setting; both successful load paths call this with false right
     * after finishing.
     */
    private boolean sendSetSleepOnDisconnect(boolean sleepOnDisconnect) {
        LOG.errorWithStackTrace("sendSetSleepOnDisconnect", sleepOnDisconnect);
        byte[] data = SleepOnDisconnectPacket.encodeSet(sleepOnDisconnect);
        QueueResult res = this.writeBytesTo(57350, data, 82);
        return res.isOk();
    }
    /**
     * Applies one string or visibility change to every page queue, because the same key may sit on
     * several pages. The result is true if any page has the key. The update timer starts only when
     * some element really changed and it is not already running; an unknown key is logged.
     * Example: a key on pages 0 and 2 whose value is already current returns true and sends
     * nothing. Throws IllegalStateException before any configuration has been loaded.
     */
    private boolean setProperty2(String updateKey, int updateType, Object updateValue) {
        LOG.verbose("setProperty", updateType, updateKey, updateValue);
        synchronized (this.helperState) {
            if (this.helperState.displayConfig == null) {
                throw new IllegalStateException("Must call loadConfig() before setProperty()");
            }
            boolean found = false;
            boolean scheduleElementUpdate = false;
            for (PageQueue queue : this.helperState.pageQueues) {
                Boolean currentResult = queue.applyProperty(updateKey, updateType, updateValue);
                if (currentResult != null) {
                    found = true;
                    scheduleElementUpdate = currentResult.booleanValue() ? true : scheduleElementUpdate;
                }
            }
            if (scheduleElementUpdate && !this.updateTimer.isRunning()) {
                this.updateTimer.start(true);
            } else if (!found) {
                LOG.error("setProperty element not found", updateKey);
            }
            return found;
        }
    }
    /**
     * Swaps the state under the lock but logs and touches timers outside it. Entering READY stops
     * stateTimer; entering any other state restarts it, so the next timeout counts from the
     * change. Setting the same state again does nothing, and the timer is not restarted.
     */
    private void setState(TransferState newState) {
        boolean stateChanged;
        TransferState oldState;
        synchronized (this.helperState) {
            oldState = this.helperState.transferState;
            if (this.helperState.transferState != newState) {
                this.helperState.transferState = newState;
                stateChanged = true;
            } else {
                stateChanged = false;
            }
        }
        if (stateChanged) {
            LOG.info("setState", oldState, ">>", newState);
            LOG.setPrefix(newState.toString());
            if (newState == TransferState.READY) {
                this.stateTimer.stop();
            } else {
                this.stateTimer.restart();
            }
        }
    }
    /**
     * The configuration page for the device's reported index, or null while there is no
     * configuration or no index yet.
     */
    @Override
    public DisplayPage getProfile() {
        synchronized (this.helperState) {
            if (this.helperState.displayConfig == null || this.helperState.pageIndex < 0) {
                return null;
            }
            return this.helperState.displayConfig.getPage(helperState.pageIndex);
        }
    }
    @NonNull
    private TransferState getTransferState() {
        synchronized (this.helperState) {
            return this.helperState.transferState;
        }
    }
    /**
     * Sets the page auto-scroll delay in milliseconds, 0 to 0xFFFF, and stores it for onConnected.
     * The three listed device types get an auto page scroll packet; for any other type this helper
     * scrolls itself, stopping the local timer for 0 and otherwise stepping to the next visible
     * page every delayMs, e.g. every 5 s for 5000.
     */
    @Override
    public boolean isSupported(int delayMs) {
        boolean autoScrollSupported;
        if (delayMs < 0 || delayMs > 0xFFFF) {
            throw new IllegalArgumentException("delayMs must be between 0 and 0xFFFF");
        }
        switch (this.getHelper().getConnection()) {
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
            case TIMEX_M054:
                autoScrollSupported = true;
                break;
            default:
                autoScrollSupported = false;
                break;
        }
        synchronized (this.helperState) {
            this.helperState.autoScrollDelay = delayMs;
        }
        LOG.info("sendSetAutoPageScrollDelay autoScrollSupported", autoScrollSupported, delayMs);
        if (autoScrollSupported) {
            byte[] autoPageScroll = AutoPageScrollPacket.encode(delayMs);
            QueueResult res = this.writeBytesTo(57350, autoPageScroll, 81);
            return res.isOk();
        }
        // the device cannot scroll by itself, so pages are switched from here
        if (delayMs == 0) {
            this.autoScrollTimer.stop();
        } else {
            this.autoScrollTimer.setInterval(delayMs);
            this.autoScrollTimer.restart(false);
        }
        return true;
    }
    /**
     * Sends a notification display read request; a successful reply is posted to listeners through
     * onEnabled and is not cached.
     */
    @Override
    public boolean isConnected8() {
        LOG.debug("sendGetNotificationDisplay");
        byte[] nd = NotificationDisplayPacket.encodeGet();
        QueueResult res = this.writeBytesTo(57350, nd, 192);
        return res.isOk();
    }
    /**
     * Cached inverted-color flag from the last successful report, false until one arrives.
     */
    @Override
    public boolean isReady() {
        synchronized (this.helperState) {
            return this.helperState.colorInverted;
        }
    }
    /**
     * Returns pageIndexCount, which holds the last reported backlight percent.
     */
    @Override
    public int getSampleRate() {
        synchronized (this.helperState) {
            return this.helperState.pageIndexCount;
        }
    }
    /**
     * Sends new date and time display options; the cached options change only when the device
     * later reports them back.
     */
    @Override
    public boolean update(DateFormat dateFormat, TimeFormat timeFormat, DayOfWeek dayOfWeek,WatchfaceStyle watchfaceStyle) {
        LOG.debug("sendSetDisplayOptions", dateFormat, timeFormat, dayOfWeek, watchfaceStyle);
        byte[] doc = DateDisplayOptionsPacket.encodeSet(dateFormat, timeFormat, dayOfWeek, watchfaceStyle);
        QueueResult res = this.writeBytesTo(57350, doc, 76);
        return res.isOk();
    }
    @Override
    public boolean isEnabled() {
        synchronized (this.helperState) {
            return this.helperState.transfer != null;
        }
    }
    @Nullable
    @Override
    public DisplayConfig getUnits() {
        synchronized (this.helperState) {
            return this.helperState.displayConfig;
        }
    }
    /**
     * Flushes the target page's pending updates, then requests that page with the given slot;
     * helperState.pageIndex only changes when the device reports back.
     */
    @Override
    public boolean setRange(int pageIndex, int slot) {
        LOG.debug("sendSetPageIndex", pageIndex, slot);
        this.sendAllPacketsForPage(pageIndex);
        byte[] data = PageIndexPacket.encodeSetWithIndex(pageIndex, slot);
        QueueResult res = this.writeBytesTo(57350, data, 78);
        return res.isOk();
    }
    /**
     * Shows the previous visible page, wrapping from the first to the last. With visible pages [0,
     * 2, 5], page 0 moves to 5 and page 5 to 2. Needs at least two visible pages. If the current
     * page is not among the visible ones, indexOf gives -1 and the call logs and returns false.
     */
    @Override
    public boolean isPaused() {
        DisplayPage visiblePage = this.getProfile();
        if (visiblePage == null) {
            LOG.error("sendShowPreviousPage getPage() returned null");
            return false;
        }
        // getProfile returned a page, so a configuration is loaded and this is not null.
        DisplayConfig currentProfile = this.getUnits();
        List<DisplayPage> config = currentProfile.getVisiblePages();
        if (config.size() <= 1) {
            LOG.info("sendShowPreviousPage not enough visible pages");
            return false;
        }
        int currentPageIndex = config.indexOf(visiblePage);
        if (currentPageIndex > 0) {
            int targetPageIndex = config.get(currentPageIndex - 1).getPageIndex();
            return hasFeature(targetPageIndex);
        }
        if (currentPageIndex == 0) {
            int pageIndex = config.get(config.size() - 1).getPageIndex();
            return hasFeature(pageIndex);
        }
        LOG.error("sendShowPreviousPage invalid visible page index", currentPageIndex);
        return false;
    }
    /**
     * Sends a page index read request; the reply updates helperState.pageIndex and notifies
     * listeners.
     */
    @Override
    public boolean isRunning() {
        LOG.debug("sendGetPageIndex");
        byte[] data = PageIndexPacket.encodeGet();
        QueueResult res = this.writeBytesTo(57350, data, 78);
        return res.isOk();
    }
    /**
     * Flushes pending updates for the page, then requests it; the previous and next page methods
     * and the auto-scroll timer all change pages through here.
     */
    @Override
    public boolean hasFeature(int pageIndex) {
        LOG.debug("sendSetPageIndex", pageIndex);
        this.sendAllPacketsForPage(pageIndex);
        byte[] data = PageIndexPacket.encodeSet(pageIndex);
        QueueResult res = this.writeBytesTo(57350, data, 78);
        return res.isOk();
    }
    @Override
    public boolean setActive(boolean isInverted) {
        LOG.debug("sendSetColorInverted", isInverted);
        byte[] data = InvertedPacket.encodeSet(isInverted);
        QueueResult res = this.writeBytesTo(57350, data, 79);
        return res.isOk();
    }
    /**
     * Stops the timer before emptying the queues, so a running tick does not refill a packet from
     * queues being cleared. Only element queues are emptied; queued page hidden updates stay.
     */
    public void clearUpdateQueue() {
        LOG.info("clearUpdateQueue");
        this.updateTimer.stop();
        synchronized (this.helperState) {
            for (PageQueue pageQueue : this.helperState.pageQueues) {
                pageQueue.clearQueue();
            }
        }
    }
    /**
     * The packet is built from the current configuration under the lock; when encodeSet returns
     * null nothing is written and the result is false.
     */
    @Override
    public boolean setRecording(boolean contactsEnabled) {
        LOG.debug("sendSetNotificationDisplay", contactsEnabled);
        byte[] data = null;
        synchronized (this.helperState) {
            data = NotificationDisplayPacket.encodeSet(contactsEnabled, this.helperState.displayConfig);
        }
        if (data != null) {
            QueueResult res = this.writeBytesTo(57350, data, 192);
            return res.isOk();
        }
        return false;
    }
    /**
     * Plays a sound, but only on device types whose soundsEnabled flag initButtons set. The key is
     * looked up in the loaded configuration; a missing configuration or sound logs an error and
     * returns false.
     */
    @Override
    public boolean hasDevice(String key) {
        synchronized (this.helperState) {
            if (!this.helperState.soundsEnabled) {
                return false;
            }
        }
        LOG.debug("sendPlaySound", key);
        DisplayConfig config = this.getUnits();
        if (config != null) {
            DisplayItem displaySound = config.findSound(key);
            if (displaySound != null) {
                byte[] data = PlaySoundPacket.encodePlay(displaySound.getBinaryKey(), displaySound.getCategory(), 0);
                QueueResult res = this.writeBytesTo(57350, data, 83);
                return res.isOk();
            }
            else {
                LOG.error("sendPlaySound DisplaySound not found", key);
                return false;
            }
        }
        LOG.error("sendPlaySound DisplayConfiguration null");
        return false;
    }
    /**
     * Sends a backlight read request; the reply sets pageIndexCount and calls onCount on
     * listeners.
     */
    @Override
    public boolean isBusy() {
        LOG.debug("sendGetBacklightPercent");
        byte[] data = BacklightPacket.encodeGet();
        QueueResult res = this.writeBytesTo(57350, data, 75);
        return res.isOk();
    }
    /**
     * Shows the next visible page, wrapping from the last to the first: with visible pages [0, 2,
     * 5], page 5 moves to 0. Needs at least two visible pages; a current page not in the visible
     * list gives -1 and ends in the error branch.
     */
    @Override
    public boolean isCalibrated() {
        DisplayPage visiblePage = this.getProfile();
        if (visiblePage == null) {
            LOG.error("sendShowNextPage getPage() returned null");
            return false;
        }
        DisplayConfig currentProfile = this.getUnits();
        List<DisplayPage> config = currentProfile.getVisiblePages();
        if (config.size() <= 1) {
            LOG.info("sendShowNextPage not enough visible pages");
            return false;
        }
        int currentPageIndex = config.indexOf(visiblePage);
        if (currentPageIndex >= 0 && currentPageIndex < config.size() - 1) {
            int pageIndex = config.get(currentPageIndex + 1).getPageIndex();
            return hasFeature(pageIndex);
        }
        else if (currentPageIndex == config.size() - 1) {
            int pageIndex = config.get(0).getPageIndex();
            return hasFeature(pageIndex);
        }
        LOG.error("sendShowNextPage invalid visible page index", currentPageIndex);
        return false;
    }
    /**
     * Validates a text value before it goes to the display: a non-empty key, a non-null value of
     * at most 14 characters and, after the minus sign U+2212 is turned into an ASCII hyphen, only
     * ASCII characters, so "−5" is accepted as "-5". The replacement is one character for one, so
     * the earlier length check still holds.
     */
    @Override
    public boolean setCredentials(String updateKey, String updateValue) {
        if (updateKey == null || updateKey.isEmpty()) {
            throw new IllegalArgumentException("setProperty updateKey cannot be null nor empty");
        }
        if (updateValue == null) {
            throw new IllegalArgumentException("setProperty value cannot be null " + updateKey);
        }
        if (updateValue.length() > 14) {
            throw new IllegalArgumentException("setProperty value can't be more than 14 chars " + updateKey + " " + updateValue);
        }
        updateValue = updateValue.replace("\u2212", "-");
        if (!updateValue.matches("\\A\\p{ASCII}*\\z")) {
            throw new IllegalArgumentException("setProperty value can only include ASCII chars " + updateKey + " " + updateValue);
        }
        return this.setProperty2(updateKey, 0, updateValue);
    }
    /**
     * Sends a visibility change through the same path as text values, with the boolean boxed for
     * applyValue's type 9 branch.
     */
    @Override
    public boolean setOption(String updateKey, boolean updateValue) {
        if (updateKey == null || updateKey.isEmpty()) {
            throw new IllegalArgumentException("setProperty updateKey cannot be null nor empty");
        }
        return this.setProperty2(updateKey, 9, updateValue);
    }
    /**
     * Passes the flag to setPageHidden and, when that reports a change, queues the same flag as
     * the page's hidden byte and starts the update timer if needed. It returns false when
     * setPageHidden reports no change, which is logged as a missing page. Throws
     * IllegalStateException before any configuration has been loaded.
     */
    @Override
    public boolean setFlag(int pageIndex, boolean visible) {
        LOG.verbose("setPageHiddenProperty", pageIndex, visible);
        synchronized (this.helperState) {
            if (this.helperState.displayConfig == null) {
                throw new IllegalStateException("Must call loadConfig() before setProperty()");
            }
            boolean updated = this.helperState.displayConfig.setPageHidden(pageIndex, visible);
            if (updated) {
                PageHiddenUpdate phu = new PageHiddenUpdate(pageIndex, visible);
                this.helperState.pageHiddenUpdates.add(phu);
            }
            boolean success = true;
            if (updated && !this.updateTimer.isRunning()) {
                this.updateTimer.start(true);
            } else if (!updated) {
                success = false;
                LOG.error("setPageHiddenProperty page not found", pageIndex);
            }
            return success;
        }
    }
    /**
     * Returns the device's reported page index, -1 before any report.
     */
    @Override
    public int getVersion() {
        synchronized (this.helperState) {
            return this.helperState.pageIndex;
        }
    }
    @Override
    public void removeCallback(@NonNull TrainerController.Callback cb) {
        this.listeners.remove(cb);
    }
    @Override
    public boolean isOpen() {
        LOG.debug("sendGetColorInverted");
        byte[] data = InvertedPacket.encodeGet();
        QueueResult res = this.writeBytesTo(57350, data, 79);
        return res.isOk();
    }
    /**
     * A non-null configuration starts a load and null deletes the stored one; both go through the
     * state machine, so either returns LOAD_ALREADY_IN_PROGRESS while a transfer is running.
     */
    @Override
    public TrainerController.Status startFor(DisplayConfig config) {
        LOG.debug("loadConfig", config != null ? "load" : "delete");
        if (config != null) {
            return handleEvent(HelperEvent.user_load_config, config);
        }
        return handleEvent(HelperEvent.user_delete_config);
    }
    @Override
    @Deprecated
    public Calendar getCalendar() {
        return null;
    }
    /**
     * Sends a new backlight percent; pageIndexCount only changes when the device reports the value
     * back.
     */
    @Override
    public boolean isEnabledFor(int percent) {
        LOG.debug("sendSetBacklightPercent", percent);
        byte[] data = BacklightPacket.encodeSet(percent);
        QueueResult res = this.writeBytesTo(57350, data, 75);
        return res.isOk();
    }
    @Override
    public int getIndex() {
        synchronized (this.helperState) {
            return this.helperState.autoScrollDelay;
        }
    }
    /**
     * Load progress in percent, or -1 when no transfer is running.
     */
    @Override
    public int getPriority() {
        synchronized (this.helperState) {
            if (this.helperState.transfer != null) {
                return this.helperState.transfer.progressPercent();
            }
            return -1;
        }
    }
    /**
     * Looks up the button by its flag value; a flag with no tracker, such as 16 on a device with
     * four buttons, returns false.
     */
    @Override
    public boolean isSupportedBy(@ButtonFlags.ButtonFlagsValue int buttonFlags) {
        synchronized (this.helperState) {
            Button2 button = this.helperState.buttons.get(buttonFlags);
            if (button != null) {
                return button.isPressed();
            }
            return false;
        }
    }
    @Override
    public boolean sendGetDisplayOptions() {
        LOG.debug("sendGetDisplayOptions");
        byte[] data = DateDisplayOptionsPacket.encodeGet();
        QueueResult res = this.writeBytesTo(57350, data, 76);
        return res.isOk();
    }
    /**
     * After the base setup, the configuration versions are requested before anything else so a
     * later load can use them. The device clock is set to now, the page index is requested, and
     * the stored auto-scroll delay (0 on first connect) is applied again.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        this.registerCapability(Capability.CapabilityType.Rflkt);
        this.sendGetConfigVersions();
        setDeadline(Calendar.getInstance());
        isRunning();
        isSupported(getIndex());
    }
    /**
     * Requests the supported configuration versions; the reply fills helperState.configVersions
     * and is posted through onValues.
     */
    public boolean sendGetConfigVersions() {
        LOG.debug("sendGetConfigVersions");
        byte[] data = ConfigVersionsPacket.encodeGet();
        QueueResult res = this.writeBytesTo(57350, data, 80);
        return res.isOk();
    }
    /**
     * Stops local auto-scrolling, since the device may no longer accept page changes.
     */
    @Override
    protected void onTransitionStart() {
        super.onTransitionStart();
        LOG.info("onDeviceNotConnected stopping autoscroll");
        this.autoScrollTimer.stop();
    }
    /**
     * The first switch updates cached state and notifies listeners under the lock. The transfer
     * responses in the second switch run outside it because the state handlers take the lock
     * themselves. For most report types a failed status is only logged and the cache keeps its old
     * value.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        DeviceType deviceType;
        synchronized (this.helperState) {
            switch (packet.getType()) {
                // The device type is read from the advertised name; initButtons does nothing if
                // buttons already exist.
                case 5:
                    DeviceNamePacket namePacket = (DeviceNamePacket) packet;
                    String deviceName = namePacket.getName();
                    deviceType = DeviceType.fromDeviceName(deviceName);
                    this.initButtons(deviceType);
                    break;
                case 75:
                    BacklightPacket backlightPacket = (BacklightPacket) packet;
                    if (backlightPacket.isSuccess()) {
                        int percent = backlightPacket.getBacklightPercent();
                        // The backlight percent is stored in pageIndexCount, the field
                        // getSampleRate returns.
                        this.helperState.pageIndexCount = percent;
                        this.notifyBacklightPercent(percent);
                        break;
                    }
                    LOG.error("processPacket invalid packet", packet);
                    break;
                case 76:
                    DateDisplayOptionsPacket displayOptionsPacket = (DateDisplayOptionsPacket) packet;
                    if (displayOptionsPacket.isSuccess()) {
                        DateFormat dateFormat = displayOptionsPacket.getDateFormat();
                        this.helperState.displayOptionsA = dateFormat;
                        TimeFormat timeFormat = displayOptionsPacket.getTimeFormat();
                        this.helperState.displayOptionsC = timeFormat;
                        DayOfWeek dayOfWeek = displayOptionsPacket.getDayOfWeek();
                        this.helperState.displayOptionsB = dayOfWeek;
                        WatchfaceStyle watchfaceStyle = displayOptionsPacket.getWatchfaceStyle();
                        this.helperState.displayOptionsD = watchfaceStyle;
                        this.notifyDisplayOptions(dateFormat, timeFormat, dayOfWeek, watchfaceStyle);
                        break;
                    }
                    LOG.error("processPacket invalid packet", packet);
                    break;
                case 78:
                    PageIndexPacket pageIndexPacket = (PageIndexPacket) packet;
                    if (pageIndexPacket.isSuccess()) {
                        int pageIndex = pageIndexPacket.getPageIndex();
                        this.helperState.pageIndex = pageIndex;
                        this.notifyPageIndex(pageIndex);
                        break;
                    }
                    LOG.error("processPacket invalid packet", packet);
                    break;
                case 79:
                    InvertedPacket invertedPacket = (InvertedPacket) packet;
                    if (invertedPacket.isSuccess()) {
                        boolean colorInverted = invertedPacket.isInverted();
                        this.helperState.colorInverted = colorInverted;
                        this.notifyColorInverted(colorInverted);
                        break;
                    }
                    LOG.error("processPacket invalid packet", packet);
                    break;
                case 80:
                    ConfigVersionsPacket configVersionsPacket = (ConfigVersionsPacket) packet;
                    if (configVersionsPacket.isSuccess()) {
                        int[] configVersions = configVersionsPacket.getVersions();
                        this.helperState.configVersions = configVersions;
                        this.notifyConfigVersions(configVersions);
                        break;
                    }
                    LOG.error("processPacket invalid packet", packet);
                    break;
                case 81:
                    AutoPageScrollPacket autoPageScrollPacket = (AutoPageScrollPacket) packet;
                    if (autoPageScrollPacket.isSuccess()) {
                        this.notifyAutoPageScroll();
                        break;
                    }
                    LOG.error("processPacket invalid packet", packet);
                    break;
                case 82:
                    SleepOnDisconnectPacket sleepOnDisconnectPacket = (SleepOnDisconnectPacket) packet;
                    if (sleepOnDisconnectPacket.isSuccess()) {
                        LOG.info("processPacket OK", packet);
                        break;
                    }
                    LOG.error("processPacket invalid packet", packet);
                    break;
                case 83:
                    PlaySoundPacket soundPacket = (PlaySoundPacket) packet;
                    LOG.infoOrError(soundPacket.isSuccess(), packet);
                    break;
                case 192:
                    NotificationDisplayPacket notificationDisplayPacket = (NotificationDisplayPacket) packet;
                    if (notificationDisplayPacket.isSuccess()) {
                        boolean enabled = notificationDisplayPacket.isEnabled();
                        this.notifyNotificationDisplay(enabled);
                        break;
                    }
                    LOG.error("processPacket invalid packet", packet);
                    break;
                case 74:
                    // Display state reports carry the current page and the button bits. The page
                    // index is only notified when it changes, while every button tracker is fed
                    // its pressed bit on each report so the timing logic sees every transition.
                    DisplayStatePacket displayStatePacket = (DisplayStatePacket) packet;
                    int pageIndex = displayStatePacket.getPageIndex();
                    if (this.helperState.pageIndex != pageIndex) {
                        this.helperState.pageIndex = pageIndex;
                        this.notifyPageIndex(pageIndex);
                    }
                    for (Button2 button : this.helperState.buttons.values()) {
                        int buttonNumber = button.getButtonNumber();
                        boolean isPressed = displayStatePacket.isButtonPressed(buttonNumber);
                        button.updatePressed(isPressed);
                    }
                    break;
            }
        }
        switch (packet.getType()) {
            case 84:
                ConfigHashPacket configHashPacket = (ConfigHashPacket) packet;
                this.handleEvent(HelperEvent.config_hash_rsp_rcvd, configHashPacket);
                break;
            case 85:
                InitDataTransferPacket initDataTransferPacket = (InitDataTransferPacket) packet;
                this.handleEvent(HelperEvent.init_transfer_rsp_rcvd, initDataTransferPacket);
                break;
            case 86:
                EndTransferPacket endTransferPacket = (EndTransferPacket) packet;
                this.handleEvent(HelperEvent.end_transfer_rsp_rcvd, endTransferPacket);
                break;
            // This response type drives the data phase; in any other state the handler logs it as
            // unexpected.
            case 87:
                this.handleEvent(HelperEvent.data_packet_rsp_rcvd);
                break;
        }
    }
}
