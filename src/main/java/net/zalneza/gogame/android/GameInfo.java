/*
 * Carries new-game settings between screens as a Parcelable, rebuilt from the Parcel by CREATOR.
 */
package net.zalneza.gogame.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings of a new game handed to the board screens in an intent.
 */
public class GameInfo implements Parcelable {
    /**
     * width defaults to 19; komi and handicap default to 0 and rules to null.
     */
    public int width = 19;
    public double komi;
    public int handicap;
    public String rules;

    public GameInfo() {
    }

    protected GameInfo(Parcel in) {
        // Fields are read in the order writeToParcel writes them (width, komi, handicap, rules);
        // changing one side needs the same change on the other.
        width = in.readInt();
        komi = in.readDouble();
        handicap = in.readInt();
        rules = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeDouble(komi);
        dest.writeInt(handicap);
        dest.writeString(rules);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GameInfo> CREATOR = new Creator<GameInfo>() {
        @Override
        public GameInfo createFromParcel(Parcel in) {
            return new GameInfo(in);
        }

        @Override
        public GameInfo[] newArray(int size) {
            return new GameInfo[size];
        }
    };
}
