/*
 * Lists the launcher activities installed on the device, except this app's own, sorted by display
 * label, and starts the one the user picks in a new task. The sorted ResolveInfo list and the
 * label array share indices, so the clicked position selects the matching app.
 */
package cn.ixveren.eyetrace;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用接管入口：列出可启动的应用，选中后在全局眼控下打开它。
 * MainActivity.openPortal starts the global control before opening this screen.
 */
public class AppPortalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_portal);
        ((TextView) findViewById(R.id.portalHint)).setText(
                "选择要接管的应用。打开后用红点移动、眨眼点击、低头/抬头滚动、左转头返回；点控制球可暂停或结束。");
        findViewById(R.id.btnPortalBack).setOnClickListener(v -> finish());

        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = new ArrayList<>();
        // Only activities that answer MAIN with the LAUNCHER category are listed; this app's own
        // entries are dropped so it cannot be picked to control itself.
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            if (!getPackageName().equals(info.activityInfo.packageName)) {
                apps.add(info);
            }
        }
        // Sorting happens before the labels are built, which keeps labels[i] and apps.get(i) the
        // same app for the click handler.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        String[] labels = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).loadLabel(pm).toString();
        }
        ListView list = findViewById(R.id.portalList);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.item_simple, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            ActivityInfo app = apps.get(position).activityInfo;
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // The explicit class name starts exactly the listed activity, not any other launcher
            // entry of the same package. NEW_TASK opens the chosen app in its own task.
            intent.setClassName(app.packageName, app.name);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
    }
}
