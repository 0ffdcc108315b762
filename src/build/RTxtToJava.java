import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Build step: writes the R class of an Android library (AAR) from its R.txt, as the Android build
 * would. Usage: java RTxtToJava.java R.txt package outputDir
 */
public class RTxtToJava {
    public static void main(String[] args) throws Exception {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            // "int type name value" or "int[] styleable name { values }"
            String[] part = line.split(" ", 4);
            if (part.length < 4) continue;
            types.computeIfAbsent(part[1], t -> new StringBuilder())
                    .append("    public static ").append(part[0]).append(' ').append(part[2])
                    .append(" = ").append(part[3]).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + args[1] + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
            out.append("  public static final class ").append(type.getKey()).append(" {\n")
                    .append(type.getValue()).append("  }\n");
        }
        Path dir = Paths.get(args[2], args[1].split("\\."));
        Files.createDirectories(dir);
        Files.write(dir.resolve("R.java"), List.of(out.append("}\n").toString()));
    }
}
