package app.device;

import com.ralrevio.crux.fit.ICruxFitWahooCustomNumMesg;

/**
 * Receives each ICruxFitWahooCustomNumMesg that a FitMesgBroadcaster passes on.
 */
public interface WahooCustomNumListener {
    void onWahooCustomNum(ICruxFitWahooCustomNumMesg mesg);
}
