// Stand-in for a Windows registry JNI library (no registry serves it). The keys and values are
// kept in a properties file in the user's home folder, one entry "root\key\name=value" each.
package Native.System.Win32.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Simple {
    private final File store = new File(System.getProperty("user.home"), ".win32-registry.properties");

    private Properties load() throws IOException {
        Properties p = new Properties();
        if (store.exists()) {
            try (InputStream in = new FileInputStream(store)) {
                p.load(in);
            }
        }
        return p;
    }

    public boolean isKeyExist(int root, String key) throws IOException {
        String prefix = root + "\\" + key + "\\";
        for (String name : load().stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public Object getRegistryValue(int root, String key, String name) throws IOException {
        return load().getProperty(root + "\\" + key + "\\" + name);
    }

    public void setRegistryValue(int root, String key, String name, String value) throws IOException {
        Properties p = load();
        p.setProperty(root + "\\" + key + "\\" + name, value);
        try (OutputStream out = new FileOutputStream(store)) {
            p.store(out, null);
        }
    }
}
