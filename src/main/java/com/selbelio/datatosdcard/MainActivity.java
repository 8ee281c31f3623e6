/*
 * Lists each top-level entry of external storage with its total size and file count, found by
 * walking its tree. The list is rebuilt on every resume and every onDismiss, which also unticks
 * every row. Copy and Move store the ticked paths and the mode in static fields before showing the
 * transfer fragment. Pick opens the system folder picker, and its result is kept in the static
 * docpicker.
 */
package com.selbelio.datatosdcard;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.provider.DocumentFile;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: lists the entries of internal storage with a tick box each, lets the user pick a
 * folder on the SD card, and hands the ticked paths to the transfer dialog for Copy or Move.
 */
public class MainActivity extends FragmentActivity implements DialogInterface.OnDismissListener {
    /**
     * Rebuilt from scratch on each Copy or Move press, in list order, so it never keeps paths from
     * an earlier press.
     */
    static ArrayList<String> tickedPaths=new ArrayList<>();
    static DocumentFile docpicker;
    static String rootDirectory;
    static boolean copy=true;
    ArrayList<directory> rows=new ArrayList<>();
    ArrayAdapter<directory> adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        rootDirectory=Environment.getExternalStorageDirectory().getAbsolutePath();
        // Runtime permission exists only from API 23. Request code 1 here goes to the permission
        // callback, not to onActivityResult.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }
        adapter=new ArrayAdapter<directory>(this,R.layout.row,rows){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView==null){
                    convertView=getLayoutInflater().inflate(R.layout.row,parent,false);
                }
                final directory row=getItem(position);
                ((TextView)convertView.findViewById(R.id.name)).setText(row.getFilename());
                ((TextView)convertView.findViewById(R.id.info)).setText(getString(R.string.info,Formatter.formatFileSize(getContext(),row.getTotalSize()),row.getHowManyFiles()));
                CheckBox tick=convertView.findViewById(R.id.tick);
                // A recycled view still carries the listener of the row it showed before. Clearing
                // it first stops setChecked below from writing this row's state into that earlier
                // row.
                tick.setOnCheckedChangeListener(null);
                tick.setChecked(row.isChecked());
                tick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        row.setChecked(checked);
                    }
                });
                return convertView;
            }
        };
        ((ListView)findViewById(R.id.list)).setAdapter(adapter);
        View.OnClickListener buttons=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view.getId()==R.id.pick){
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),1);
                    return;
                }
                // Every button but pick reaches here, and only the Copy id gives true, so Move
                // sets copy to false.
                copy=view.getId()==R.id.copy;
                tickedPaths.clear();
                for(directory row:rows){
                    if(row.isChecked()){
                        tickedPaths.add(row.getPath());
                    }
                }
                new transfer().show(getSupportFragmentManager(),"transfer");
            }
        };
        findViewById(R.id.pick).setOnClickListener(buttons);
        findViewById(R.id.copy).setOnClickListener(buttons);
        findViewById(R.id.move).setOnClickListener(buttons);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first start, since onResume follows onCreate, and after returning from the
        // picker, so sizes reflect changes made meanwhile.
        list();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker gives another result code and leaves any earlier choice in docpicker.
        if(requestCode==1 && resultCode==RESULT_OK){
            docpicker=DocumentFile.fromTreeUri(this,data.getData());
        }
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        list();
    }
    void list(){
        rows.clear();
        // listFiles gives null when the root is missing or unreadable, which leaves the list
        // empty.
        File[] entries=new File(rootDirectory).listFiles();
        if(entries!=null){
            // File ordering compares path strings, case-sensitively on Unix, so Photos sorts
            // before notes.txt.
            Arrays.sort(entries);
            for(File f:entries){
                long[] count=count(f);
                rows.add(new directory(f.getAbsolutePath(),f.getName(),f.isDirectory(),count[0],(int)count[1],false));
            }
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * Total bytes and number of files below f, or f's own size and 1 for a file.
     */
    static long[] count(File f){
        long[] count={0,0};
        File[] children=f.listFiles();
        // listFiles is null for a plain file, and also for a folder it cannot read, which is then
        // counted as one file of f.length() bytes.
        if(children==null){
            count[0]=f.length();
            count[1]=1;
            return count;
        }
        // Sums the children recursively: a folder holding files of 1000 and 500 bytes gives {1500,
        // 2}, and an empty folder gives {0, 0}.
        for(File child:children){
            long[] sub=count(child);
            count[0]+=sub[0];
            count[1]+=sub[1];
        }
        return count;
    }
}
