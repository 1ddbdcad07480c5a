/*
 * A simple file browser over external storage for picking a .txt file to import as a book.
 * navigateTo is the one place that changes the current directory. It updates the path label and
 * the up button's visibility, rescans the directory and refills fileEntries, which the adapter
 * displays. Picking a .txt file adds it to the bookshelf if it is not already there, queues
 * chapter detection for a new book, opens the reader and closes this screen. The back key and the
 * up button walk toward the storage root, and back from the root closes the activity.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlemex.util.FileUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.adapter.BookImportAdapter;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.file.tree.FileNode;
import com.drabelix.reader.internal.file.tree.FileNodeBase;
import com.drabelix.reader.internal.task.DetectChapterTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookImportActivity extends BaseActivity implements OnItemClickListener, OnActionBarListener {

    private APActionBar actionBar;
    private TextView pathText;
    private TextView upButton;
    private ListView listView;
    private BookImportAdapter adapter;

    private List<FileNodeBase> fileEntries;
    /**
     * Set only by navigateTo. It remains null until refresh finds mounted storage.
     */
    private FileNode currentDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceUtil.getLayoutId(context, "activity_book_import"));
        initActionBar();
        pathText = (TextView) this.findViewById(ResourceUtil.getId(context, "text_path"));
        upButton = (TextView) this.findViewById(ResourceUtil.getId(context, "text_up"));
        listView = (ListView) this.findViewById(ResourceUtil.getId(context, "list_view"));
        upButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // At the root the up button is hidden. The root node is also built with a null
                // parent, so a click there would do nothing.
                FileNode pFile = (FileNode)currentDir.getParent();
                if (pFile != null) {
                    navigateTo(pFile);
                }
            }
        });
        fileEntries = new ArrayList<FileNodeBase>();
        adapter = new BookImportAdapter(this, fileEntries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        refresh();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Browsing restarts at the storage root each time the activity receives a new intent.
        this.setIntent(intent);
        refresh();
    }

    private void initActionBar() {
        actionBar = (APActionBar) this.findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("本地导入");
        actionBar.setOnActionBarListener(this);
    }

    public void refresh() {
        // When storage is not mounted, the path label is cleared, the adapter is detached so the
        // list shows nothing, and currentDir is left as it was.
        if (!FileUtil.isSdcardMounted()) {
            pathText.setText("");
            listView.setAdapter(null);
            return;
        } else {
            String rootPath = Environment.getExternalStorageDirectory().getPath();
            // The root node is created with no parent, which is what ends upward navigation.
            FileNode parentFile = new FileNode(null, new File(rootPath));
            navigateTo(parentFile);
        }
    }

    private void navigateTo(FileNode file) {
        currentDir = file;
        pathText.setText(currentDir.getAbsolutePath());
        // The root is identified by comparing path strings with the external storage directory,
        // not by checking for a missing parent.
        if (isRootDir(currentDir)) {
            upButton.setVisibility(View.INVISIBLE);
        } else {
            upButton.setVisibility(View.VISIBLE);
        }
        // scanChildren must run before getChildren so the list reflects what is on disk now. A
        // null child list leaves the view empty.
        currentDir.scanChildren();
        List<FileNodeBase> children = currentDir.getChildren();
        fileEntries.clear();
        if (children != null) {
            fileEntries.addAll(children);
        }
        adapter.notifyDataSetChanged();
    }

    private boolean isRootDir(FileNode file) {
        String rootPath = Environment.getExternalStorageDirectory().getPath();
        return rootPath.equals(file.getAbsolutePath());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileNode file = (FileNode)adapter.getItem(position);
        if (file.isDirectory()) {
            navigateTo(file);
        } else {
            String fileName = file.getName();
            // Only names ending in the lowercase ".txt" are imported. Other files, including
            // ".TXT", do nothing when tapped.
            if (fileName.endsWith(".txt")) {
                // 导入书籍
                ShelfBook book = ShelfBook.fromNativeBook(file.getAbsolutePath());
                // 判断书籍是否存在
                BookshelfDao bookshelf = BookshelfDao.getInstance(this);
                // An existing shelf entry with the same bookid and servertag is neither saved
                // again nor re-detected, but the reader still opens with the newly built book
                // object.
                ShelfBook existingBook = bookshelf.getBook(book.getBookid(), book.getServertag());
                if (existingBook == null) {
                    bookshelf.saveBook(book);
                    // The session is enabled before the chapter-detection task is submitted to its
                    // reader model.
                    ReaderSession.getInstance(this).setEnabled(true);
                    DetectChapterTask dct = new DetectChapterTask(this, book);
                    ReaderSession.getInstance(BookImportActivity.this).getReaderModel().submit(dct);
                }
                //打开书籍
                Intent intent = new Intent(this, BookReaderActivity.class);
                intent.putExtra("from", "from_book_shelf");
                intent.putExtra("shelf_book", book);
                startActivity(intent);
                // Finishing here means leaving the reader does not return to this browser.
                BookImportActivity.this.finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // goBack returns true on every path, so the back key is always consumed here, either to
        // move up a directory or to close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && goBack()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private boolean goBack() {
        // A null currentDir (storage never mounted) or the root directory closes the screen.
        // Otherwise back moves to the parent, and a missing parent also closes the screen.
        if (currentDir == null || isRootDir(currentDir)) {
            finish();
            return true;
        }
        FileNode pFile = (FileNode)currentDir.getParent();
        if (pFile != null) {
            navigateTo(pFile);
            return true;
        }
        finish();
        return true;
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int action, View view) {

    }
}
