// Rewrites the kotlin-android-extensions jar from the shaded compiler's package prefix to the plain one
// that kotlin-maven-plugin runs (org/jetbrains/kotlin/com/intellij/ -> com/intellij/).
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class Remap {
    public static void main(String[] args) throws IOException {
        // Rewrites only internal names under the shaded prefix by dropping
        // "org/jetbrains/kotlin/", so org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes
        // com/intellij/psi/PsiElement, and returns every other name unchanged.
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                return name.startsWith("org/jetbrains/kotlin/com/intellij/")
                    ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        // args[0] is the jar read and args[1] the jar written.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassWriter w = new ClassWriter(0);
                    new ClassReader(data).accept(new ClassRemapper(w, remapper), 0);
                    data = w.toByteArray();
                } else if (e.getName().startsWith("META-INF/services/")) {
                    // Service files name classes in dotted text that the Remapper never sees, so
                    // the same prefix is replaced here as a string.
                    data = new String(data, "UTF-8").replace("org.jetbrains.kotlin.com.intellij.", "com.intellij.").getBytes("UTF-8");
                }
                // A new entry carries only the name, so the stream computes size and CRC for the
                // rewritten bytes.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }
}
