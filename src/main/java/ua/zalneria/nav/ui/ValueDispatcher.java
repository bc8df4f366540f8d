/*
 * A one-argument function object that carries only a mode and routes the input to one of thirty
 * static handlers. The mode fixes both the target and the cast applied to the input: Long for 0
 * and 1, Integer for 2, 3 and 6, Region for 4 and 5, and g2.e_2 for 7. It casts to String for 8 to
 * 11, 25 and 27, to Boolean for 12 to 24, 26 and 28, and to Float for anything else. Since no
 * other state is captured, instances with equal modes behave the same way.
 */
package ua.zalneria.nav.ui;

import ua.zalneria.nav.engine.Region;

public final class ValueDispatcher implements e7.c_2 {
    /** Selects which of the wrapped calls invoke() makes. */
    public final int mode;

    public ValueDispatcher(int mode) {
        this.mode = mode;
    }

    /**
     * These casts do not unbox, so a null input passes every cast and reaches the handler as null.
     */
    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                // Modes 0 and 1 call PositionMarker, 2 and 3 call MainActivity, 4 to 6 call
                // MapScreenKt, 7 calls NavPartsKt and 8 and 9 call Recents. Every mode from 10 on
                // calls SettingsScreenKt.
                return PositionMarker.onFirstLongValue((Long) obj);
            case 1:
                return PositionMarker.onSecondLongValue((Long) obj);
            case 2:
                return MainActivity.onFirstIntValue((Integer) obj);
            case 3:
                return MainActivity.onSecondIntValue((Integer) obj);
            case 4:
                return MapScreenKt.onFirstRegion((Region) obj);
            case 5:
                return MapScreenKt.onSecondRegion((Region) obj);
            case 6:
                return MapScreenKt.onIntValue((Integer) obj);
            case 7:
                return NavPartsKt.onDraw((g2.e_2) obj);
            case 8:
                return Recents.onFirstString((String) obj);
            case 9:
                return Recents.onSecondString((String) obj);
            case 10:
                return SettingsScreenKt.onFirstTextChanged((String) obj);
            case 11:
                return SettingsScreenKt.onSecondTextChanged((String) obj);
            case 12:
                return SettingsScreenKt.onFirstSwitchChanged((Boolean) obj);
            case 13:
                return SettingsScreenKt.onSecondSwitchChanged((Boolean) obj);
            case 14:
                return SettingsScreenKt.onThirdSwitchChanged((Boolean) obj);
            case 15:
                return SettingsScreenKt.onFourthSwitchChanged((Boolean) obj);
            case 16:
                return SettingsScreenKt.onFifthSwitchChanged((Boolean) obj);
            case 17:
                return SettingsScreenKt.onSixthSwitchChanged((Boolean) obj);
            case 18:
                return SettingsScreenKt.onSeventhSwitchChanged((Boolean) obj);
            case 19:
                return SettingsScreenKt.onEighthSwitchChanged((Boolean) obj);
            case 20:
                return SettingsScreenKt.onNinthSwitchChanged((Boolean) obj);
            case 21:
                return SettingsScreenKt.onTenthSwitchChanged((Boolean) obj);
            case 22:
                return SettingsScreenKt.onEleventhSwitchChanged((Boolean) obj);
            case 23:
                return SettingsScreenKt.onTwelfthSwitchChanged((Boolean) obj);
            case 24:
                return SettingsScreenKt.onThirteenthSwitchChanged((Boolean) obj);
            // From here on, text and switch handlers alternate, so the ordinal in a switch
            // handler's name no longer matches its position. Mode 26, for example, calls the
            // fourteenth switch handler.
            case 25:
                return SettingsScreenKt.onThirdTextChanged((String) obj);
            case 26:
                return SettingsScreenKt.onFourteenthSwitchChanged((Boolean) obj);
            case 27:
                return SettingsScreenKt.onFourthTextChanged((String) obj);
            case 28:
                return SettingsScreenKt.onFifteenthSwitchChanged((Boolean) obj);
            // Mode 29 and every value above 28 or below 0 reach the slider handler, with the input
            // cast to Float.
            default:
                return SettingsScreenKt.onSliderChanged((Float) obj);
        }
    }
}
