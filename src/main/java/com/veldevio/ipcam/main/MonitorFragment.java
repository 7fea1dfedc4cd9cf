/*
 * Shows the user's cameras in a grid, with buttons to add a camera, switch the app to camera mode
 * and open a tutorial. onCreateView binds the views, builds the RecyclerView adapter and the
 * listeners, then creates a MonitorPresenter whose constructor already requests the list. Results
 * come back through showCameraList, showMsg and showAddCameraResult, which post their UI work with
 * runOnUiThread, so they can be called from a background thread. onDestroy hands teardown to the
 * presenter.
 */
package com.veldevio.ipcam.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevio.ipcam.R;
import com.veldevio.ipcam.main.user.QuickLoginActivity;
import com.veldevio.ipcam.sdk.model.DeviceInfo;

import java.util.List;

public class MonitorFragment extends Fragment implements MonitorContract.View{
    private static final String TAG = "MonitorPresenter";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private String mParam1;
    private String mParam2;

    Button bt_add_cam;
    RecyclerView rv_cam_list;
    CardView bt_camera_mode;
    CardView bt_tutorial;
    TextView tvCameraSectionTitle; // 摄像头区域标题

    /**
     * Created in onCreateView; getMonitorPresenter exposes it to other code.
     */
    MonitorContract.Presenter monitorPresenter;

    CameraListAdapter cameraListAdapter;


    CustomGridLayoutManager layoutManager;

    /**
     * Keeps both strings in the argument Bundle so they survive when the system recreates the
     * fragment through the empty constructor.
     */
    public static MonitorFragment newInstance(String param1, String param2) {
        MonitorFragment fragment = new MonitorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MonitorFragment() {
        // Required empty public constructor
    }

    @Override
    public void setPresenter(MonitorContract.Presenter presenter) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    /**
     * Returns null until onCreateView has run.
     */
    public MonitorContract.Presenter getMonitorPresenter(){
        return monitorPresenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor, container, false);

        initView(view);
        initAction();

        // Created after initAction; the listeners read this field only when tapped. The
        // constructor triggers the first list fetch.
        monitorPresenter = new MonitorPresenter(this.getContext(), this);

        Log.d(TAG, "onCreateView");

        return view;
    }

    void initView(View rootView){
        bt_add_cam = rootView.findViewById(R.id.bt_add_camera);
        rv_cam_list = rootView.findViewById(R.id.rv_camera_list);
        bt_camera_mode = rootView.findViewById(R.id.bt_camera_mode);
        bt_tutorial = rootView.findViewById(R.id.bt_tutorial);
        tvCameraSectionTitle = rootView.findViewById(R.id.tv_camera_section_title);
    }

    /**
     * The adapter starts with null data, and showCameraList fills it.
     */
    void initList(){

        layoutManager = new CustomGridLayoutManager(getContext());
        cameraListAdapter = new CameraListAdapter(this.getContext(), null);
        rv_cam_list.setLayoutManager(layoutManager);
        rv_cam_list.setAdapter(cameraListAdapter);

    }

    void initAction(){

        initList();

        bt_add_cam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开相机扫描二维码
                monitorPresenter.requestAddCamera();
            }
        });

        bt_camera_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //切换到相机模式
                SharedPreferences sharedPreferences = requireActivity().getApplication().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
                // Saves IPCamActivity's class name as startup_activity in the AppSettings
                // preferences before switching; apply() writes it asynchronously.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("startup_activity", "com.veldevio.ipcam.main.IPCamActivity");
                editor.apply();
                Intent intent = new Intent(getContext(),IPCamActivity.class);
                // CLEAR_TOP together with NEW_TASK, plus finishing the host activity below, means
                // Back does not return to this list.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                //关闭当前页面
                requireActivity().finish();

            }
        });

        bt_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开教程
                openTutorial();
            }
        });

    }

    private void openTutorial(){
        Intent intent = new Intent(getContext(), TutorialActivity.class);
        startActivity(intent);
    }

    @Override
    public void showAddCameraResult(boolean bSuccess){
        // Toasts are posted to the UI thread because the caller may be on a callback thread; this
        // depends on the fragment still being attached, since getActivity() is null otherwise.
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if(bSuccess) {
                            Toast.makeText(getContext(), R.string.add_camera_success, Toast.LENGTH_SHORT).show();
                        }
                        else{
                            Toast.makeText(getContext(), R.string.add_camera_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        // On success the list is fetched again so the new camera appears; this call runs on the
        // caller's thread, not inside the Runnable.
        if(bSuccess){
            monitorPresenter.updateCameraList();
        }

    }

    @Override
    public void showCameraList(List<DeviceInfo> list){
        // size() is read directly here, so list must be non-null at this point.
        Log.d(TAG, "showCameraList " + list.size());
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // setData replaces the whole list, and notifyDataSetChanged redraws every
                        // cell without a per-item diff.
                        cameraListAdapter.setData(list);
                        cameraListAdapter.notifyDataSetChanged();

                        // 更新摄像头列表标题，显示摄像头数量
                        if (tvCameraSectionTitle != null) {
                            // Three cameras give a count of 3 in the title; a null list gives 0.
                            int count = list != null ? list.size() : 0;
                            String title = "我的摄像头 (" + count + "个)";
                            tvCameraSectionTitle.setText(title);
                        }
                    }
                }
        );
    }

    @Override
    public void showLogin() {
        // Started without a result, so unlike MineFragment this screen gets no callback when login
        // finishes.
        Intent intent = new Intent(getContext(), QuickLoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void showMsg(String msg){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        monitorPresenter.start();


        // The cast assumes the host is an AppCompatActivity; the title is set only when that
        // activity has an action bar.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {

            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Monitor");
        }
    }

    @Override
    public void onDestroy() {

        // Presenter teardown runs before super.onDestroy.
        monitorPresenter.destroy();

        super.onDestroy();
    }

    @Override
    public void showScan() {

    }
}
