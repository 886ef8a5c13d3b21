/*
 * Screen for writing one note stored through SelnotiaDb, either a new note or an existing one
 * chosen by the launching intent. onCreate calls getEditMode, which loads the record for the "id"
 * extra into the text field when "op" is "edit" and otherwise leaves create mode. Leaving the
 * screen by back or pause runs sendBackResult, which inserts, updates or deletes the note and
 * returns a copy of the launching intent through setResult. The options menu saves, deletes or
 * quits on request, and every database path shows a toast and stops when the "unlock" extra is
 * false.
 */
package selnotia.zu.pkg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.util.MyFormat;
import selnotia.util.ResultMap;

public class EditNoteActivity extends Activity {

  /**
   * True once note_id refers to a stored record, which switches saving from insert to update.
   */
  protected boolean editMode = false;
  protected int note_id = 0;
  /**
   * Text last loaded or written, compared against the field so unchanged text causes no update.
   */
  protected String oldContent = null;
  protected SelnotiaDb dbHandler = null;
  protected boolean unlock = false;

  protected Intent intent = null;

  AlertDialog alertDialog = null;

  /**
   * Guard so sendBackResult does its work once between resumes, since back press and onPause both
   * reach it.
   */
  protected boolean bIntoSendBackResult = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    this.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.note);
    dbHandler = new SelnotiaDb(this); 
    getEditMode();
    // Copy of the launching intent that later code fills with extras and hands to setResult.
    intent = new Intent(getIntent());
  }

  protected void getEditMode(){
    Intent intent = getIntent();
    String op = intent.getStringExtra("op");
    unlock = intent.getBooleanExtra("unlock", false);
    if(op!=null && op.equals("edit")){
      editMode = true;
      note_id = intent.getIntExtra("id", 0);

      ResultMap info = dbHandler.queryNoteRecord(note_id);
      // A missing record or empty content falls back to create mode with note_id set to -1.
      if(info == null || info.getString("content")==null || info.getString("content").length()==0){
        note_id = -1;
        editMode = false;
      }else{
        EditText editText = (EditText)findViewById(R.id.editText1);
        oldContent = info.getString("content");
        // Title is the result of getHeadStr on the stored title with 17, followed by the creation
        // time in brackets.
        String title = MyFormat.getHeadStr(info.getString("title"), 17)+
                        " ["+info.getString("create_time")+"]";
        setTitle(title);
        editText.setText(oldContent);
        editText.requestFocus();
        // Cursor goes to the end of the loaded text.
        editText.setSelection(oldContent.length()); 
      }
    }
  }

  @Override
  public void onBackPressed() {

    sendBackResult();
    super.onBackPressed();
  }

  @Override
  public void onPause() {

    Log.d("dbg","into onPause");
    sendBackResult();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clearing the guard here lets the next pause or back press save again.
    bIntoSendBackResult = false;
  }


  protected void sendBackResult(){
    Log.d("dbg","into sendBackResult :"+bIntoSendBackResult);
    // runs only once until the next onResume (back press and onPause both call it)
    if(bIntoSendBackResult==true)
      return;

    bIntoSendBackResult = true;
    // When locked, nothing is written and no result is set.
    if(!unlock){
      Toast toast = Toast.makeText(getApplicationContext(), "您未解锁，请先解锁！", Toast.LENGTH_SHORT);
      toast.show();
      return;
    }
    EditText view = (EditText) findViewById(R.id.editText1);

    String content = view.getText().toString();
    Log.d("dbg","edit-text:"+content);
    // Non-empty text is stored; empty text instead removes a stored note.
    if(content!=null && content.length()!=0){
      String title = SelnotiaDb.getTitleOnNoteContent(content);
      boolean bRet = false;
      if(editMode){
        // Unchanged text skips both the update and the toast.
        if(!content.equals(oldContent)){
          oldContent = content;
          bRet = dbHandler.updateNoteRecord(note_id, title, content, null);
          intent.putExtra("edit_or_not", "edit");

          String showMsg = "";
          if(bRet)
            showMsg = "保存内容成功！";
          else
            showMsg = "保存内容失败！";

          Toast toast = Toast.makeText(getApplicationContext(), showMsg, Toast.LENGTH_SHORT);
          toast.show();
        }
      }else{
        bRet = dbHandler.saveNoteRecord(title, content, null);   
        if(bRet){
          oldContent = content;
          editMode = true;
          // The new id is read from the first entry of getNoteList(0, 1), and edit mode is set, so
          // later saves update this record instead of inserting another.
          note_id = (Integer)dbHandler.getNoteList(0, 1).get(0).get("id");
        }
        String s;
        if(bRet)
          s = "创建记录成功！";
        else
          s = "创建记录失败！";

        Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
        toast.show();
        intent.putExtra("edit_or_not", "edit");
        // Tells the caller to look at position 0.
        intent.putExtra("pos", 0);
      }
      Log.d("dbg","edit-text-db-op:"+bRet+" title:"+title+" content:"+content);
      setResult(0, intent);
    }else{
      // An existing note emptied by the user is deleted; a new empty note is simply discarded.
      if(editMode){
        dbHandler.deleteRecord(note_id);
        oldContent = content;
        editMode = false;
        intent.putExtra("edit_or_not", "edit");

        Toast toast = Toast.makeText(getApplicationContext(), "成功删除空记录！", Toast.LENGTH_SHORT);
        toast.show();
      }
      setResult(0, intent);
    }
  }

  /**
   * Explicit menu save: unlike sendBackResult it stores empty text as a note, shows no toast and
   * sets no result.
   */
  protected void saveNote2Db(){
    Log.d("dbg","into saveNote2Db ");
    if(!unlock){
      Toast toast = Toast.makeText(getApplicationContext(), "您未解锁，请先解锁！", Toast.LENGTH_SHORT);
      toast.show();
      return;
    }
    EditText view = (EditText) findViewById(R.id.editText1);

    String content = view.getText().toString();
    Log.d("dbg","edit-text:"+content);
    if(content==null)
      content = "";
    String title = SelnotiaDb.getTitleOnNoteContent(content);
    boolean bRet = false;
    if(editMode){
      if(!content.equals(oldContent)){
        oldContent = content;
        bRet = dbHandler.updateNoteRecord(note_id, title, content, null);
        intent.putExtra("edit_or_not", "edit");
      }
    }else{
      // oldContent is updated before the insert, whether or not it succeeds.
      oldContent = content;
      bRet = dbHandler.saveNoteRecord(title, content, null);   
      if(bRet)
        note_id = (Integer)dbHandler.getNoteList(0, 1).get(0).get("id");
      intent.putExtra("edit_or_not", "edit");
    }
    Log.d("dbg","edit-text-db-op:"+bRet+" title:"+title+" content:"+content);
  }

  protected void deleteNote(){
    Log.d("dbg","into deleteNote ");
    if(!unlock){
      Toast toast = Toast.makeText(getApplicationContext(), "您未解锁，请先解锁！", Toast.LENGTH_SHORT);
      toast.show();
      return;
    }
    // Asks for confirmation; the positive button deletes a stored note and finishes in all cases,
    // the negative button does nothing.
    new AlertDialog.Builder(this).setTitle("警告")
      .setMessage(getResources().getString(R.string.delete_note))
      .setPositiveButton("确定",

          new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)  {

              if(editMode){
                dbHandler.deleteRecord(note_id);
                intent.putExtra("edit_or_not", "edit");
                setResult(0, intent);

                Toast toast = Toast.makeText(getApplicationContext(), "成功删除记录！", Toast.LENGTH_SHORT);
                toast.show();
              }
              EditNoteActivity.this.finish();
            }
          }).setNegativeButton("取消",
            new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)  {

            }
          }).create().show();
  }

  @Override    
  public boolean onCreateOptionsMenu(Menu menu) {        
    super.onCreateOptionsMenu(menu);        
    getMenuInflater().inflate(R.menu.edit_note_menu, menu);    

    return true;     
  }   

  @Override    
  public boolean onOptionsItemSelected(MenuItem item) {      

    boolean ret = true;
    Log.d("dbg","onOptionsItemSelected:"+item.getItemId()+" note_menu_save"+R.id.note_menu_save);
    switch(item.getItemId()) 
    {                  
      case R.id.note_menu_save:
        saveNote2Db();
        // After a menu save the note counts as stored, so the delete item acts on it.
        editMode = true;
        break;
      case R.id.note_menu_delete:
        // Delete only applies to a stored note.
        if(editMode)
          deleteNote();
        break;
      case R.id.note_menu_quit:
        EditText view = (EditText) findViewById(R.id.editText1);
        // Putting the last saved text back means the pause triggered by finish sees no change, so
        // unsaved edits are dropped rather than saved.
        view.setText(oldContent);
        setResult(0, intent);
        finish();
        break;
      default:
        ret = false;
        break;
    }                
    return ret;  
  }   

  @Override
  public void onStop() {
    super.onStop();
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
  }

}
