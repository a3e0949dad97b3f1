/*
 * Holds three int connection settings (retry count, timeout and interval) and writes them to and
 * reads them from a Parcel as three ints in that fixed order.
 */
package app.link.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *@Description  连接设备相关参数
 **/
public class ConnectParams implements Parcelable {
    /**
     * 连接重试次数
     */
    public int retryCount;
    /**
     * 连接超时时间
     */
    public int timeoutMs;
    /**
     * 连接间隔时间
     */
    public int intervalMs;

    /**
     * Leaves all three settings at 0.
     */
    public ConnectParams() {

    }

    /**
     * The read order must match writeToParcel, since a Parcel stores unnamed ints in sequence.
     */
    public ConnectParams(Parcel in) {
        retryCount = in.readInt();
        timeoutMs = in.readInt();
        intervalMs = in.readInt();
    }

    public static final Creator<ConnectParams> CREATOR = new Creator<ConnectParams>() {
        @Override
        public ConnectParams createFromParcel(Parcel in) {
            return new ConnectParams(in);
        }

        @Override
        public ConnectParams[] newArray(int size) {
            return new ConnectParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(retryCount);
        dest.writeInt(timeoutMs);
        dest.writeInt(intervalMs);
    }
}
