package com.belronor.android.framework.map.settings.geodata;

import android.os.Parcel;
import android.os.Parcelable;

/** How a geodata polygon is drawn: fill and outline colours, outline thickness, which parts are drawn. */
public class PolygonOverlayStyle implements Parcelable {

    public final int fillColor;
    public final int outlineColor;
    public final float outlineThickness;
    public final boolean drawFilled;
    public final boolean drawOutlined;

    public PolygonOverlayStyle(int fillColor, int outlineColor, float outlineThickness, boolean drawFilled,
            boolean drawOutlined) {
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
        this.outlineThickness = outlineThickness;
        this.drawFilled = drawFilled;
        this.drawOutlined = drawOutlined;
    }

    private PolygonOverlayStyle(Parcel in) {
        this(in.readInt(), in.readInt(), in.readFloat(), in.readInt() != 0, in.readInt() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fillColor);
        dest.writeInt(outlineColor);
        dest.writeFloat(outlineThickness);
        dest.writeInt(drawFilled ? 1 : 0);
        dest.writeInt(drawOutlined ? 1 : 0);
    }

    public static final Parcelable.Creator<PolygonOverlayStyle> CREATOR = new Parcelable.Creator<PolygonOverlayStyle>() {
        @Override
        public PolygonOverlayStyle createFromParcel(Parcel in) {
            return new PolygonOverlayStyle(in);
        }

        @Override
        public PolygonOverlayStyle[] newArray(int size) {
            return new PolygonOverlayStyle[size];
        }
    };
}
