/*
 * Stand-in for JessYan's ProgressManager progress record, which no reachable registry serves:
 * the members that the app reads and that DownloadUtils fills in.
 */
package me.jessyan.progressmanager.body;

public class ProgressInfo {
    private long currentbytes;
    private long contentLength;
    private long speed;
    private boolean finish;

    public void setCurrentbytes(long currentbytes) {
        this.currentbytes = currentbytes;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    /** Bytes per second. */
    public long getSpeed() {
        return speed;
    }

    public boolean isFinish() {
        return finish;
    }

    /** 0 to 100; 0 while the length is unknown. */
    public int getPercent() {
        return contentLength <= 0 ? 0 : (int) (currentbytes * 100 / contentLength);
    }
}
