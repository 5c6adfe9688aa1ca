/*
 * Sets up the application: it creates the Player2 canvas, shows it on start, and runs a thread
 * that asks the canvas to repaint at a fixed interval. It can also build device-specific request
 * URLs from application properties and hand them to the platform, after which the application
 * exits. loadParams fills info and must run before info[1] is read; showAd and downloadApp call it
 * themselves.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    /**
     * 0x2D is 45 ms between repaints, about 22 repaints per second.
     */
    static short frameDelay = 0x002D;
    Thread thread;
    Player2 canvas;
    static GameMIDlet instance;
    static String[] info = new String[0x07];
    /**
     * 平台机型字符:Nokia:N==> Motorola:E,C,L,V ==> Sony:S,K
     */
    char termCode = 0x00;
    /** The SMS payment thread waits and notifies on this. */
    Object lock = new Object();

    public GameMIDlet() {
        GameMIDlet.instance = this;
        this.canvas = new Player2();
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     *
     * 通过WAP方式更新新游戏
     *
     *
     */
    public void showAd() {
        try {
            loadParams();
            String url = "http://g.3g.qq.com/g/s?aid=g_cp_adver&brand=" + info[1] + "&series=" + info[0];
            this.platformRequest(url);
            exitApp();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *
     * 载入基础参数
     *
     * info[0] => 终端型号
     *
     * info[1] => 终端品牌
     *
     * info[2]~info[5] => 下载资源ID
     *
     */
    public void loadParams() {
        info[0] = this.getAppProperty("Term");
        info[2] = "YOUR_RES_ID_1";
        info[3] = "YOUR_RES_ID_2";
        info[4] = "YOUR_RES_ID_3";
        info[5] = "YOUR_RES_ID_4";
        // This needs a non-empty Term property. A missing property gives null here, and calling
        // charAt on it throws.
        termCode = info[0].charAt(0);
        if (termCode == 'N') {
            info[1] = "Nokia";
        } else {
            if (termCode == 'E' || termCode == 'C' || termCode == 'L' || termCode == 'V') {
                info[1] = "Moto";
            } else {
                // This suffix check runs before the K/S check, so a model such as one starting
                // with K and ending in K1 gets the same brand as the E/C/L/V prefixes. If no rule
                // matches, info[1] keeps its earlier value, which is null the first time.
                if (info[0].endsWith("K1")) {
                    info[1] = "Moto";
                } else if (termCode == 'K' || termCode == 'S') {
                    info[1] = "Sonyericsson";
                }
            }
        }
    }

    /**
     *
     * 通过OTA方式更新新游戏
     *
     * index：选择 info[2 + index] 中的资源ID
     *
     *
     */
    public void downloadApp(int index) {
        loadParams();
        try {
            // The index picks info[2 + index]; indexes 0 to 3 reach the four resource ids. An
            // out-of-range index throws, and the exception is caught below.
            String url = "http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=" + info[2 + index] + "&chargeMethod=S&feeType=F&brand=" + info[1] + "&series=" + info[0];
            // If platformRequest throws, exitApp is skipped and only the stack trace is printed.
            this.platformRequest(url);
            exitApp();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        GameMIDlet.instance.destroyApp(true);
        // instance is cleared right after notifyDestroyed, so any later exitApp call would fail on
        // a null instance.
        GameMIDlet.instance.notifyDestroyed();
        GameMIDlet.instance = null;
    }

    public void run() {
        try {
            // The loop ends only when an exception occurs, for example an interrupted sleep; the
            // exception is swallowed and the repaint thread stops.
            while (true) {
                Thread.sleep(frameDelay);
                this.canvas.repaint();
            }
        } catch (Exception e) {
        }
    }
}
