/*
 * Lists notifications stored in the local database through NotificationDBHelper, and rebuilds the
 * list on every resume and on each reload tap. An inline ArrayAdapter draws the rows. Tapping a
 * row turns its stored page name and parameters into an intent through
 * MyFirebaseMessageSender.parsePage and opens it.
 */
package com.dordalio.couplediary2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordalio.couplediary2.databases.NotificationColumns;
import com.dordalio.couplediary2.databases.NotificationDBHelper;
import com.dordalio.couplediary2.push.MyFirebaseMessageSender;

import java.text.DateFormat;
import java.util.ArrayList;

public class NotificationListActivity extends BaseLockActivity {
    private ImageView ivReload;
    private ImageView ivBack;
    private ListView lvNotifications;
    private ArrayAdapter<NotificationColumns> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        lvNotifications = findViewById(R.id.lvNotifications);
        ivBack = findViewById(R.id.ivBack);
        ivReload = findViewById(R.id.ivReload);

        ivReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpdateView();
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The resource ids of 0 are never used, because getView is overridden and inflates
        // adapter_notification itself. Recycled rows are reused and only rebound.
        adapter = new ArrayAdapter<NotificationColumns>(this, 0, 0) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.adapter_notification, parent, false);
                }
                // Reads through the adapter field, which holds this same adapter instance once
                // construction has finished.
                NotificationColumns item = adapter.getItem(position);

                TextView tvNickname = convertView.findViewById(R.id.tvNickname);
                TextView tvMessage = convertView.findViewById(R.id.tvMessage);
                TextView tvDate = convertView.findViewById(R.id.tvDate);

                tvNickname.setText(item.fromNickname);
                tvMessage.setText(item.message);
                // Dates are shown with the default date-time format of the device locale.
                tvDate.setText(DateFormat.getDateTimeInstance().format(item.date.getTime()));

                return convertView;
            }
        };
        /**
         * 이동할 화면이 스택에 이미 있으면 그 위의 화면들을 정리하고 이동한다.
         */
        lvNotifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NotificationColumns item = adapter.getItem(position);
                // The intent is built only from the page name and parameters stored with the
                // notification.
                Intent intent = MyFirebaseMessageSender.parsePage(getBaseContext(), item.pageName, item.pageParams);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        lvNotifications.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        onUpdateView();
    }

    private void onUpdateView() {
        // Rebuilds the list from scratch: the adapter is emptied and refilled with the rows that
        // select returns, so new or removed notifications appear on each reload.
        adapter.clear();
        ArrayList<NotificationColumns> list = NotificationDBHelper.getInstance(this).select();
        adapter.addAll(list);
    }
}
