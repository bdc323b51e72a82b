package com.ralrevio.crux.fit;

/**
 * A FIT sport message: the raw sport and sub sport enum codes.
 */
public interface ICruxFitSportMesg extends ICruxFitMesg {
    int getSportCode();

    int getSubSportCode();
}
