// The start: runs MainActivity under Robolectric (the phone's stand-in here) against the box stand-in (BoxServer)
// serving stubs/site, waits for the server list and prints what the screen shows. The README's test command does not run it.
package box;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.zenmelin.app.MainActivity;
import com.zenmelin.app.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoxStart {

	@Test
	public void start() throws Exception {
		new BoxServer(new File("stubs/site"), 80, 20000);
		MainActivity.boxwebsite = "http://127.0.0.1";
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}

		System.out.println(((TextView) activity.findViewById(R.id.txt_title)).getText());
		for (int id : new int[] { R.id.txt_gamehall, R.id.txt_mygame, R.id.txt_gamepay })
			System.out.println("[" + ((TextView) activity.findViewById(id)).getText() + "]");
		ListView list = activity.findViewById(R.id.additem_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("  " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_from)).getText());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
}
