/*
 * Build step run by Maven (exec) with Java's single-file launcher: Maven puts no AAR on a class path
 * and has no Android plug-in, so this unpacks each AAR's classes into target/classes (test-only
 * AARs into target/test-classes), gathers their resources and has Debian's aapt make R and the
 * resource apk that Robolectric reads.
 */
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Each AAR in aar/all is unpacked in sorted order, and only those also listed in aar/main add
 * resources; aapt runs once after the loop and R.java is patched after that.
 */
public class AndroidPrep {
    public static void main(String[] args) throws Exception {
        // args[0] is the Maven target directory, and every input and output path below resolves
        // against it; with no argument the run ends with an index exception.
        Path target = Paths.get(args[0]);
        Set<String> main;
        // Only file names are kept, so an AAR counts as main when aar/main holds a file with the
        // same name as one in aar/all.
        try (Stream<Path> files = Files.list(target.resolve("aar/main"))) {
            main = files.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        }
        List<Path> all;
        try (Stream<Path> files = Files.list(target.resolve("aar/all"))) {
            // Sorting fixes the order of the -S directories added to the aapt command. It also
            // fixes which jar's copy of a same-named class file is written last into a shared
            // output directory.
            all = files.sorted().collect(Collectors.toList());
        }
        // The app's own manifest and res directory come first, ahead of any library -S directory
        // appended in the loop.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        for (Path aar : all) {
            String name = aar.getFileName().toString();
            boolean isMain = main.contains(name);
            Path classes = target.resolve(isMain ? "classes" : "test-classes");
            // Resources land under aar/res/<aar file name>/res/... because each entry path keeps
            // its res/ prefix; that is why the -S argument below resolves res again.
            Path res = target.resolve("aar/res").resolve(name);
            boolean hasRes = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    // && binds tighter than ||, so this matches classes.jar or any .jar under
                    // libs/. Jars are unpacked for test-only AARs as well as main ones.
                    if (path.equals("classes.jar") || path.startsWith("libs/") && path.endsWith(".jar")) {
                        unjar(zip.getInputStream(entry), classes);
                    } else if (isMain && path.startsWith("res/")) {
                        Path out = res.resolve(path);
                        Files.createDirectories(out.getParent());
                        byte[] bytes = zip.getInputStream(entry).readAllBytes();
                        // Only .xml entries are decoded as UTF-8 and rewritten; images and other
                        // binary resources are copied byte for byte.
                        if (path.endsWith(".xml")) bytes = patch(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(out, bytes);
                        hasRes = true;
                    } else if (isMain && path.equals("AndroidManifest.xml")) {
                        // The first package="..." found anywhere in the manifest text is taken; a
                        // manifest without one leaves pkg null.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            // An AAR adds its -S directory only if it wrote at least one res/ file. Its package
            // joins --extra-packages only then, and only when the manifest named one.
            if (hasRes) {
                aapt.addAll(List.of("-S", res.resolve("res").toString()));
                if (pkg != null) packages.add(pkg);
            }
        }
        Path generated = target.resolve("generated-sources/r");
        Files.createDirectories(generated);
        // --extra-packages takes the packages joined by colons, so a.b and c.d become "a.b:c.d".
        // -J writes R.java under generated-sources/r and -F writes the packaged resources to
        // resources.ap_.
        aapt.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk", "--extra-packages", String.join(":", packages),
                "-J", generated.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build log; waitFor blocks until aapt exits, and any
        // non-zero code stops the step before R.java is touched.
        int code = new ProcessBuilder(aapt).inheritIO().start().waitFor();
        if (code != 0) throw new IllegalStateException("aapt failed: " + code);
        // android:lStar is unknown to this aapt and was dropped; androidx.core still reads its index, so it
        // points at the app-namespace lStar that core reads next anyway.
        try (Stream<Path> files = Files.walk(generated)) {
            for (Path r : files.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                String text = Files.readString(r);
                // $3 is the captured index, so "public static final int
                // ColorStateListItem_lStar=2;" gains " public static final int
                // ColorStateListItem_android_lStar=2;" on the same line.
                text = text.replaceAll("(public static (final )?int ColorStateListItem_lStar\\s*=\\s*(\\d+);)", "$1 public static final int ColorStateListItem_android_lStar=$3;");
                Files.writeString(r, text);
            }
        }
    }

    /** Rewrites what aapt 10 can't read: the id shorthand and the android:lStar attribute. */
    private static String patch(String xml) {
        // For example, <id name="x"/> becomes <item name="x" type="id"/>. The attribute, together
        // with the whitespace before it, is removed wherever it appears on an element.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
    }

    /**
     * The nested jar is read as a stream from the AAR's entry, and each file is written to its own
     * path under into. A later entry with the same name overwrites the earlier one.
     */
    private static void unjar(InputStream in, Path into) throws Exception {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                Path out = into.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                // On a ZipInputStream, readAllBytes reads only to the end of the current entry.
                Files.write(out, jar.readAllBytes());
            }
        }
    }
}
