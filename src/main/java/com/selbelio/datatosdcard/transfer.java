/*
 * Shows a dialog that copies or moves the ticked paths into the chosen document tree on a
 * background task. The stop button sets a shared flag that the worker checks between entries and
 * between buffer writes. The worker reports progress as string arrays that onProgressUpdate maps
 * onto two bars and two labels. When the worker finishes, the progress pane is swapped for a
 * result pane.
 */
package com.selbelio.datatosdcard;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.provider.DocumentFile;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Dialog that copies or moves each path in MainActivity.tickedPaths into MainActivity.docpicker. One
 * bar shows progress over the top-level entries, the other shows bytes of the current file.
 */
public class transfer extends DialogFragment {
    DocumentFile fileCreated;
    AsyncTask mTask;
    TextView files;
    TextView folders;
    TextView percentage1;
    TextView percentage2;
    LinearLayout begin;
    LinearLayout finish;
    ProgressBar progress1;
    ProgressBar progress2;
    Button stop;
    Button done;
    /**
     * Count of top-level entries handled so far. It drives the overall percentage and is only
     * written by the worker.
     */
    int inprogress=0;
    /**
     * Set on the UI thread by stop and read by the worker, which then stops starting new entries
     * and deletes a half-written file.
     */
    boolean breakout=false;
    /**
     * Set when an entry could not be transferred, so the result pane says so.
     */
    boolean failed=false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view=inflater.inflate(R.layout.transfer,container);
        files=view.findViewById(R.id.files);
        folders=view.findViewById(R.id.folders);
        percentage1=view.findViewById(R.id.percentage1);
        percentage2=view.findViewById(R.id.percentage2);
        stop=view.findViewById(R.id.stop);
        done=view.findViewById(R.id.done);
        progress1=view.findViewById(R.id.progress1);
        progress2=view.findViewById(R.id.progress2);
        progress1.setProgress(0);
        progress1.setMax(100);
        progress2.setProgress(0);
        progress2.setMax(100);
        finish=view.findViewById(R.id.finish);
        begin=view.findViewById(R.id.begin);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so the
                // result pane is not shown. The dialog is dismissed here anyway.
                if(mTask!=null) {
                    mTask.cancel(true);
                }
                breakout=true;
                getDialog().dismiss();

            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        return view;

    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The worker starts only on Lollipop and later. On older versions the dialog keeps its
        // initial empty progress.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mTask = new lollipop().execute();
                    } catch (Exception e) {

                        mTask = new lollipop().execute();
                    }
                }
            });
        }
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog=super.onCreateDialog(savedInstanceState);
        try {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }catch(Exception e){
            e.getMessage();
        }
        // Touching outside the dialog does not dismiss it, so leaving mid-transfer requires stop.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog=getDialog();
        if(dialog!=null){
            try {
                // Widens the window to full width once it exists. This is done here rather than in
                // onCreateDialog because the layout is applied when the dialog starts.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }catch(Exception e){
                e.getMessage();
            }
        }
    }


    private class lollipop extends AsyncTask<String, String, String> {
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            begin.setVisibility(View.GONE);
            finish.setVisibility(View.VISIBLE);
            stop.setVisibility(View.GONE);
            done.setVisibility(View.VISIBLE);
            if(failed){
                ((TextView)finish.getChildAt(0)).setText(R.string.failed);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if(values.length>0){
                if(!values[0].isEmpty()) {
                    progress1.setProgress(Integer.valueOf(values[0]));
                    percentage1.setText(values[0]+"%");
                }
                if(values.length>1){
                    if(!values[1].isEmpty()){
                        folders.setText(values[1]);
                    }
                }

            }
            if(values.length>2){
                if(!values[2].isEmpty()) {
                    progress2.setProgress(Integer.valueOf(values[2]));
                    percentage2.setText(values[2]+"%");
                }
                if(values.length>3){
                    if(!values[3].isEmpty()){
                        files.setText(values[3]);
                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // The overall percent is published before each entry is handled. With 4 entries the
            // bar shows 0, 25, 50 and 75 and never reaches 100, because the result pane then
            // replaces it.
            for(String path:MainActivity.tickedPaths){
                if(breakout){
                    break;
                }
                File f=new File(path);
                publishProgress(String.valueOf((int)((double)inprogress/MainActivity.tickedPaths.size()*100)),f.getName());
                // With no destination picked, the entry is skipped without marking a failure, but
                // it still counts toward progress.
                if(MainActivity.docpicker!=null){
                    try {
                        transferFile(f,MainActivity.docpicker);
                    }
                    catch(Exception e){
                        e.getStackTrace();
                        failed=true;
                    }
                }
                // Incremented even when the entry failed, so the percentage tracks entries
                // attempted.
                inprogress++;
            }
            return null;
        }

        void transferFile(File fileTo,DocumentFile documentFile) {
            boolean needtotransfer=true;
            // Skip the source when it is the destination folder itself on primary storage.
            if(documentFile.getUri().getLastPathSegment().startsWith("primary")){
                String path;
                if(documentFile.getUri().getLastPathSegment().split(":").length>1) {
                    path = documentFile.getUri().getLastPathSegment().split(":")[1];
                }else{
                    path="";
                }
                if(fileTo.getAbsolutePath().split(MainActivity.rootDirectory).length>1){
                    if(fileTo.getAbsolutePath().split(MainActivity.rootDirectory)[1].toLowerCase().equals(File.separator+path.toLowerCase())){
                        needtotransfer=false;
                    }
                }
            }
            if(needtotransfer) {
                if (fileTo.isDirectory()) {
                        // An existing folder of the same name is reused, so files merge into it
                        // rather than creating a duplicate folder.
                        DocumentFile dir = documentFile.findFile(fileTo.getName());
                        if (dir == null || !dir.exists()) {
                            dir = documentFile.createDirectory(fileTo.getName());
                        }
                        if(fileTo.listFiles()!=null){
                            for (File f2 : fileTo.listFiles()) {
                                if (breakout) {
                                    break;
                                }
                                transferFile(f2, dir);
                            }
                        }
                        // In move mode the source folder is deleted after its children.
                        // File.delete removes only an empty folder, so the folder stays if any
                        // child was left behind.
                        if (MainActivity.copy==false && !breakout){
                            fileTo.delete();
                        }
                }else{
                    if(breakout==false){
                        // Uri.fromFile gives a file scheme, so the type always comes from the file
                        // extension here.
                        String filetype=getMimeType(Uri.fromFile(fileTo));
                        fileCreated=documentFile.createFile(filetype, fileTo.getName());
                        InputStream is=null;
                        OutputStream os=null;
                        try {
                            is = new FileInputStream(fileTo);
                            os = getActivity().getContentResolver().openOutputStream(fileCreated.getUri());
                            // The copy runs in 16 KiB chunks, publishing the file percent after
                            // each one. For a 40000-byte file, the first chunk gives 16384/40000 =
                            // 40%. An empty file never enters the loop, so nothing divides by its
                            // length.
                            byte[] buffer = new byte[16384];
                            int length;
                            double total = 0;
                            while ((length = is.read(buffer)) != -1) {
                                os.write(buffer, 0, length);
                                total = total + length;
                                // On stop, the partly written destination is deleted and the
                                // source is kept.
                                if (breakout) {
                                    fileCreated.delete();
                                    break;
                                }
                                publishProgress("", "", String.valueOf((int) (total / fileTo.length() * 100)), fileTo.getName());
                            }
                            // The source is removed only after a full copy in move mode.
                            if (MainActivity.copy==false && !breakout){
                                fileTo.delete();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // After a read or write error the partial destination is removed and
                            // failed is set, so the result pane reports it.
                            fileCreated.delete();
                            failed=true;
                        } finally {
                            // Each stream is closed in its own try, so a failing close on one
                            // still closes the other.
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                if (os != null) {
                                    os.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final FragmentActivity activity = getActivity();
        // Passes the dismissal on to the host activity when it listens for it.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    public String getMimeType(Uri uri) {
        String mimeType = null;
        // A content URI is asked of the resolver. Anything else is looked up by its lowercased
        // extension, which gives null when the extension is unknown.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = getActivity().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

}
