/*
 * Stands in for the device and the user around MainActivity. pick returns the tree URI at once,
 * while the real folder picker shows a screen for choosing and grants access to the chosen tree.
 */
package com.selbelio.datatosdcard;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the phone's and the user's part around the real MainActivity:
 * mvn -B -q test -Dtest=Launch -Dstorage=DIR -Dsdcard=DIR -Dtick=NAME,NAME [-Dmove=true] [-Ddest=primary:Music]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    static MainActivity start(File storage, File sdcard) {
        ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
        ExternalStorageProvider.card=sdcard.getAbsoluteFile();
        ProviderInfo info=new ProviderInfo();
        info.authority=ExternalStorageProvider.AUTHORITY;
        info.exported=true;
        info.grantUriPermissions=true;
        info.readPermission=info.writePermission=Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        MainActivity.docpicker=null;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static List<String> rows(MainActivity activity) {
        shadowOf(getMainLooper()).idle();
        ListView list=activity.findViewById(R.id.list);
        List<String> rows=new ArrayList<>();
        for(int i=0;i<list.getChildCount();i++){
            View row=list.getChildAt(i);
            rows.add(((TextView)row.findViewById(R.id.name)).getText()+" "+((TextView)row.findViewById(R.id.info)).getText());
        }
        return rows;
    }

    static void tick(MainActivity activity, String name) {
        ListView list=activity.findViewById(R.id.list);
        for(int i=0;i<list.getChildCount();i++){
            View row=list.getChildAt(i);
            if(((TextView)row.findViewById(R.id.name)).getText().toString().equals(name)){
                row.findViewById(R.id.tick).performClick();
            }
        }
    }

    static void pick(MainActivity activity, String documentId) {
        activity.findViewById(R.id.pick).performClick();
        Intent picker=shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result=new Intent().setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY,documentId));
        shadowOf(activity).receiveResult(picker,Activity.RESULT_OK,result);
    }

    static transfer press(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        return (transfer)activity.getSupportFragmentManager().findFragmentByTag("transfer");
    }

    /** Runs the main looper until the dialog's task has finished, ten seconds at most. */
    static void await(transfer dialog) throws InterruptedException {
        long end=System.currentTimeMillis()+10000;
        while(dialog.mTask.getStatus()!=AsyncTask.Status.FINISHED && System.currentTimeMillis()<end){
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void run() throws InterruptedException {
        MainActivity activity=start(new File(System.getProperty("storage")),new File(System.getProperty("sdcard")));
        System.out.println("Rows: "+rows(activity));
        for(String name:System.getProperty("tick","").split(",")){
            tick(activity,name);
        }
        pick(activity,System.getProperty("dest",ExternalStorageProvider.CARD+":"));
        transfer dialog=press(activity,Boolean.getBoolean("move")?R.id.move:R.id.copy);
        await(dialog);
        System.out.println("Dialog: "+dialog.folders.getText()+" "+dialog.percentage1.getText()+", "+dialog.files.getText()+" "+dialog.percentage2.getText());
        System.out.println("Pane: "+(dialog.finish.getVisibility()==View.VISIBLE?((TextView)dialog.finish.getChildAt(0)).getText():"progress"));
        dialog.done.performClick();
        System.out.println("Rows: "+rows(activity));
    }
}
