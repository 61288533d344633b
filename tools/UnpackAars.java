import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by Maven: Maven puts no AAR on a class path, so this unpacks every AAR that
 * copy-dependencies laid in args[0]. The classes of its classes.jar go into args[1], its res/
 * into args[0]/NAME/res for aapt, NAME being the AAR's file name without ".aar".
 */
public class UnpackAars {

    public static void main(String[] args) throws IOException {
        for (File aar : new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"))) {
            Path res = Paths.get(args[0], aar.getName().replaceFirst("\\.aar$", ""));
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (entry.getName().equals("classes.jar")) {
                        unpackJar(zip.getInputStream(entry), Paths.get(args[1]));
                    } else if (entry.getName().startsWith("res/") && !entry.isDirectory()) {
                        copy(zip.getInputStream(entry), res.resolve(entry.getName()));
                    }
                }
            }
        }
    }

    private static void unpackJar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                copy(jar, dir.resolve(entry.getName()));
            }
        }
    }

    private static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
