/*
 * Shows a dialog for entering a camera binding code, with a close button and an add button. The
 * add button rejects an empty entry with a toast and otherwise dismisses the dialog, leaving the
 * text in cameraCodeEt. The presenter given to the package-private constructor is kept in
 * mPresenter.
 */
package com.veldevio.ipcam.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.veldevio.ipcam.R;

public class MyDialogFragment extends DialogFragment {

    EditText cameraCodeEt;

    MonitorContract.Presenter mPresenter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        //设置view
        View view = inflater.inflate(R.layout.dialog_add_camera, null);
        // The layout is inflated with no parent because the AlertDialog provides the container
        // once setView attaches it.
        builder.setView(view);

        //关闭按钮
        ImageButton btn_close = view.findViewById(R.id.imgBtnClose);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //添加按钮
        Button btn_add = view.findViewById(R.id.bt_add);
        cameraCodeEt = view.findViewById(R.id.et_cameraCode);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a zero-length entry is rejected; a code of spaces counts as input and
                // dismisses the dialog.
                if(cameraCodeEt.getText().toString().isEmpty()){
                    Toast.makeText(getContext(), R.string.camera_binding_code_is_null, Toast.LENGTH_SHORT).show();
                }
                else{
                    dismiss();
                }
            }
        });

        // Both listeners are attached to the inflated view before the dialog is built, so they are
        // active as soon as it shows.
        return builder.create();
    }

    /** The system recreates the dialog (after rotation or a restore) through this constructor. */
    public MyDialogFragment() {
    }

    /**
     * Carries the presenter in; a dialog the system rebuilds through the empty constructor has
     * mPresenter null.
     */
    MyDialogFragment(MonitorContract.Presenter presenter){
        mPresenter = presenter;
    }

}
