/*
 * Tests for the notes list and the note editor, run against the app's own database. Before each
 * test the list screen is launched and every stored note is moved back one day, so notes written
 * during the test sort ahead of the seeded ones. Helpers read list rows as strings, strip the date
 * prefix, open a row or start a new note, and run raw SQL. In the checks, an empty string at a row
 * index marks the end of the notes.
 */
package selnotia.zu.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;

import selnotia.dbop.SelnotiaDb;
import selnotia.util.ResultMap;

public class NotesTest extends AppTest {
	SelnotiaActivity notes;

	public NotesTest() {
		super(false);
	}

	@Before
	public void start() {
		notes = host.launch(SelnotiaActivity.class);
		// Backdating is needed because notes written in the same second as the seed notes would
		// tie in the newest-first order.
		sql("update note_list set create_time=datetime(create_time, '-1 day')");
	}

	/** Test data: notes written within one second would tie in the newest-first order. */
	void sql(String sql, Object... args) {
		// A writable database is opened on each call, and args are bound to the ? placeholders.
		new SelnotiaDb(notes).getWritableDatabase().execSQL(sql, args);
	}

	ListView list(SelnotiaActivity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	String row(SelnotiaActivity a, int i) {
		return (String) list(a).getAdapter().getItem(i);
	}

	/** A row reads "[MM-dd] title"; this gives the title. */
	String title(SelnotiaActivity a, int i) {
		String row = row(a, i);
		assertTrue(row, row.matches("\\[\\d\\d-\\d\\d\\] .+"));
		// The prefix "[MM-dd] " is 8 characters long, so substring(8) starts at the title; the
		// regex check first makes sure that prefix is present.
		return row.substring(8);
	}

	EditNoteActivity openRow(int i) {
		ListView lv = list(notes);
		// Clicks position i with no view, using i as the row id too.
		lv.performItemClick(null, i, i);
		host.idle();
		return (EditNoteActivity) host.top();
	}

	EditNoteActivity newNote() {
		click(notes, R.id.note_btn);
		return (EditNoteActivity) host.top();
	}

	@Test
	public void firstStartShowsWelcomeNoteAndListGrowsByAPage() {
		String welcome = notes.getString(R.string.shuiji_wellcome_use);
		assertEquals(SelnotiaDb.getTitleOnNoteContent(welcome), title(notes, 0));
		assertEquals("", row(notes, 1));

		for (int i = 1; i <= 15; i++) {
			sql("insert into note_list(title, content, create_time) values(?, ?, datetime('now', ?))",
					"第" + i + "条", "第" + i + "条", "-" + (60 - i) + " minutes");
		}
		// Relaunching reloads the list from the database.
		notes = host.launch(SelnotiaActivity.class);
		assertEquals(15, list(notes).getCount());
		assertEquals("第15条", title(notes, 0));
		// First visible 0, 15 visible and 15 in total means the last row is on screen, which loads
		// the next page, with the welcome note at index 15.
		notes.onScroll(list(notes), 0, 15, 15);
		assertEquals(30, list(notes).getCount());
		assertEquals(SelnotiaDb.getTitleOnNoteContent(welcome), title(notes, 15));
	}

	@Test
	public void newNoteIsSavedOnBackWithItsFirstLineAsTitle() {
		EditNoteActivity edit = newNote();
		type(edit, R.id.editText1, "abcdefghijklmnopqrstuvwxyz\n正文");
		host.back();
		assertEquals("创建记录成功！", toast());
		// The first line has 26 letters, and only its first 23 (a through w) form the title.
		assertEquals("abcdefghijklmnopqrstuvw", title(notes, 0));

		String before = row(notes, 1);
		type(newNote(), R.id.editText1, "");
		host.back();
		// An empty new note saves nothing: row 1 is unchanged and row 2 is still the end.
		assertEquals(before, row(notes, 1));
		assertEquals("", row(notes, 2));
	}

	@Test
	public void editedNoteIsSavedAndEmptiedNoteIsDeleted() {
		EditNoteActivity edit = openRow(0);
		assertEquals(notes.getString(R.string.shuiji_wellcome_use), text(edit, R.id.editText1));
		// The apostrophe and the backslash check that the text survives saving unchanged.
		type(edit, R.id.editText1, "it's 改过的 \\");
		host.back();
		assertEquals("保存内容成功！", toast());
		assertEquals("it's 改过的 \\", title(notes, 0));

		type(openRow(0), R.id.editText1, "");
		host.back();
		assertEquals("成功删除空记录！", toast());
		assertEquals("", row(notes, 0));
	}

	@Test
	public void noteMenuSavesDeletesAndQuits() {
		EditNoteActivity edit = openRow(0);
		type(edit, R.id.editText1, "菜单保存");
		shadowOf(edit).clickMenuItem(R.id.note_menu_save);
		// Save, then quit; quitting without saving (below) keeps the saved text.
		shadowOf(edit).clickMenuItem(R.id.note_menu_quit);
		host.idle();
		assertEquals("菜单保存", title(notes, 0));

		edit = openRow(0);
		type(edit, R.id.editText1, "不保存");
		shadowOf(edit).clickMenuItem(R.id.note_menu_quit);
		host.idle();
		assertEquals("菜单保存", title(notes, 0));

		edit = openRow(0);
		shadowOf(edit).clickMenuItem(R.id.note_menu_delete);
		assertEquals(notes.getString(R.string.delete_note), shadowOf(dialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("成功删除记录！", toast());
		assertEquals("", row(notes, 0));
	}

	@Test
	public void editsAfterAMenuSaveOrASwitchAwayGoToTheSavedNote() {
		EditNoteActivity edit = newNote();
		type(edit, R.id.editText1, "菜单保存");
		shadowOf(edit).clickMenuItem(R.id.note_menu_save);
		type(edit, R.id.editText1, "");
		host.back();
		assertEquals("成功删除空记录！", toast());
		// Emptying the note after a menu save deletes that saved note instead of adding a second
		// one.
		assertEquals("", row(notes, 1));

		edit = newNote();
		type(edit, R.id.editText1, "离开前");
		host.launch(Activity.class); // the user switches to another app and comes back
		host.back();
		type(edit, R.id.editText1, "回来后");
		host.back();
		assertEquals("回来后", title(notes, 0));
		// Only one note was written, not one before the switch and one after.
		assertEquals("", row(notes, 2));
	}

	@Test
	public void noteRowsGiveEachColumnItsOwnValue() {
		// Every column gets a distinct value so a column read from the wrong place would show.
		sql("update note_list set kind='k', level=3, json_info='{}', net_id=7, md5_value='m'");
		SelnotiaDb db = new SelnotiaDb(notes);
		ResultMap listed = db.getNoteList(0, 1).get(0);
		// The list query and the single-record query must agree on each column.
		for (ResultMap m : new ResultMap[] { listed, db.queryNoteRecord((Integer) listed.get("id")) }) {
			assertEquals("3 {} 7 m", m.get("level") + " " + m.get("json_info") + " " + m.get("net_id") + " " + m.get("md5_value"));
		}
	}

	void setPassword(String p1, String p2) {
		shadowOf(notes).clickMenuItem(R.id.opt_menu_lock);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.mod_passwd_text1)).setText(p1);
		((EditText) d.findViewById(R.id.mod_passwd_text2)).setText(p2);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void lockAsksForThePasswordOnTheNextStart() {
		setPassword("123", "");
		assertEquals("密码输入不能为空", shadowOf(dialog()).getMessage());
		setPassword("123", "456");
		assertEquals("两次密码输入不一致", shadowOf(dialog()).getMessage());
		// The first two attempts fail (empty, then mismatched); the third sets the password.
		setPassword("123", "123");

		notes = host.launch(SelnotiaActivity.class);
		((EditText) dialog().findViewById(R.id.edit_input_number_dialog)).setText("999");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("密码输入错误！", shadowOf(dialog()).getMessage());
		// A wrong password leaves the list empty.
		assertEquals("", row(notes, 0));

		notes = host.launch(SelnotiaActivity.class);
		((EditText) dialog().findViewById(R.id.edit_input_number_dialog)).setText("123");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(row(notes, 0).isEmpty());

		shadowOf(notes).clickMenuItem(R.id.opt_menu_lock);
		assertEquals("你可以修改、删除解锁密码", shadowOf(dialog()).getMessage());
	}

	@Test
	public void backupAndRestoreTheNotes() {
		shadowOf(notes).clickMenuItem(R.id.opt_menu_backup);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(notes.getString(R.string.backup_success), toast());
		File bak = new File(Environment.getExternalStorageDirectory(), "selnotia/data-bak/selnotia.shuiji.db.bak");
		assertTrue(bak.exists());
		// The backup directory holds exactly two entries after the backup.
		assertEquals(2, bak.getParentFile().list().length);

		type(newNote(), R.id.editText1, "备份之后");
		host.back();
		assertEquals("备份之后", title(notes, 0));

		shadowOf(notes).clickMenuItem(R.id.opt_menu_backup);
		press(DialogInterface.BUTTON_NEUTRAL);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(notes.getString(R.string.recover_success), toast());
		assertFalse("备份之后".equals(title(notes, 0)));
		// The restored list no longer has the note written after the backup, and row 1 is the end.
		assertEquals("", row(notes, 1));
	}

	@Test
	public void helpAndAboutShowTheirTexts() {
		shadowOf(notes).clickMenuItem(R.id.opt_menu_help);
		assertEquals(notes.getString(R.string.help_info), shadowOf(dialog()).getMessage());
		shadowOf(notes).clickMenuItem(R.id.opt_menu_about);
		assertEquals(notes.getString(R.string.about_info), shadowOf(dialog()).getMessage());
	}
}
