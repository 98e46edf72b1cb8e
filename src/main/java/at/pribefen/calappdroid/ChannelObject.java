package at.pribefen.calappdroid;

import android.graphics.Color;

/**
 * One grid slot as the names reply describes it; an empty name is an empty slot.
 */
public class ChannelObject {
    static final int COLOR_NORMAL = Color.BLACK;
    static final int COLOR_INSIDE_LIMITS = Color.rgb(0, 140, 0);
    static final int COLOR_OUTSIDE_LIMITS = Color.RED;

    String name;
    String unit;
    float lowerLimit;
    float upperLimit;
    boolean icon;

    ChannelObject(IndiComTCPCommands.ResultInfo info) {
        name = info.getName();
        unit = info.getUnit();
        lowerLimit = info.getLowerLimit();
        upperLimit = info.getUpperLimit();
        icon = info.getIcon();
    }

    /**
     * Both limits 0 means no limits: the normal text colour. Otherwise green inside
     * [lower, upper] and red outside.
     */
    public int colorForValue(float value) {
        if (lowerLimit == 0 && upperLimit == 0) {
            return COLOR_NORMAL;
        }
        return (value >= lowerLimit && value <= upperLimit) ? COLOR_INSIDE_LIMITS : COLOR_OUTSIDE_LIMITS;
    }

    public String getNameAndUnit() {
        return unit.isEmpty() ? name : name + " [" + unit + "]";
    }

    public boolean isIcon() {
        return icon;
    }

    public boolean isEmptyChannel() {
        return name.isEmpty();
    }
}
