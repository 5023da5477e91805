package unnamed;

import android.os.Environment;

public class AppConfig {
    // The app's storage folder.
    public static String rootPath = Environment.getExternalStorageDirectory().getPath() + "/zhitu/";
    // The course server; the system property server.url points it elsewhere.
    public static String serverUrl = System.getProperty("server.url", "http://127.0.0.1:8080/");
}
