package application.com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.samsung.android.slinkcloud.R;

import java.util.List;

import org.junit.Test;

/**
 * The files page: a folder of the device, opened to its sub-folders under the breadcrumb.
 */
public class FilesPageTest extends HomeScreen {
	@Test
	public void theFilesPageListsAFolderAndOpensASubFolderUnderItsBreadcrumb() throws Exception {
		// position 1 opens the files page, as in the other files page tests
		ContentsActivity home = start(new Intent(app, ContentsActivity.class).putExtra("target_spinner_position", 1));
		FileListFragment files = filesPage(home, "Trips");
		ListView list = (ListView) files.getView().findViewById(android.R.id.list);
		shot(home, "files");
		List<String> rows = names(list);
		rows.remove("Parent folder"); // the row that goes up shows unless the list scrolls it out
		// the setup's folder and file in Trips, in the order that the list shows them
		assertEquals("[Rome, plan.txt]", rows.toString());
		// the breadcrumb: the device, then the path on the device (on a phone, its storage path is left out)
		List<String> crumbs = names((ViewGroup) files.getView().findViewById(R.id.file_path_layout));
		assertEquals("Device", crumbs.get(0));
		// the crumbs of the storage path in between vary, so only the first and the last two are
		// checked
		assertEquals("[ / , Trips]", crumbs.subList(crumbs.size() - 2, crumbs.size()).toString());
	}
}
