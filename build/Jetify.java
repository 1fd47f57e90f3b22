// Jetifier's step of an Android build with android.enableJetifier: each dependency AAR that still names the old
// support library (multipicker, uCrop, Picasso, the upload service) is rewritten to the AndroidX names by the served
// jetifier-processor; AARs that already use AndroidX stay as they are. Argument: target/aar, a folder per AAR.

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        for (File folder : new File(args[0]).listFiles(File::isDirectory)) {
            for (File aar : folder.listFiles((dir, name) -> name.endsWith(".aar"))) {
                File jetified = new File(folder, "jetified.tmp");
                processor.transform2(Collections.singleton(new FileMapping(aar, jetified)), false, true);
                if (jetified.exists()) Files.move(jetified.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
