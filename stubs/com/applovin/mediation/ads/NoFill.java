// Part of the AppLovin MAX stand-in: the error every ad request ends with (MAX's NO_FILL code).
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxError;

final class NoFill implements MaxError {
    @Override
    public int getCode() {
        return 204;
    }

    @Override
    public String getMessage() {
        return "No Fill";
    }
}
