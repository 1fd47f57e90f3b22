package de.pelrivo.webapp.library.web.webbridge;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.web.webbridge.commands.ErrorCommands;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebBridgeManagerTest {

    @Test
    public void unknownMainCommandGetsTheErrorAnswerAndResourcesComeFromAapt() {
        Map<String, Object> answer = new ErrorCommands().handleSubCommand("cmd", new HashMap<>());
        assertEquals("UNKNOWN MAIN COMMAND FOUND", answer.get("msg"));

        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Web App Radio", context.getString(R.string.app_name));
        assertEquals(NetworkConnectionHelper.CONNECTED_VIA_MOBILE, NetworkConnectionHelper.checkState(context));
    }
}
