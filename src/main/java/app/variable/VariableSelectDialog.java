/*
 * Presents a list of variables in a dialog and reports the name of the one tapped, along with a
 * caller-chosen request code. newInstance stores the list and code in the fragment arguments, so
 * they survive recreation, and onCreateDialog reads them back. A tap is reported to the target
 * fragment if one is set, otherwise to the activity.
 */
package app.variable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.zenrotro.securetask.R;

import java.util.ArrayList;

public class VariableSelectDialog extends DialogFragment implements DialogInterface.OnClickListener{

    public interface VariableSelectListener {
        void onVariableSelected(int request_code, String var_name);
    }

    public final static String TAG = "app.variable.VariableSelectDialog";

    private ArrayAdapter<Variable> adapter;
    private int request_code;

    /**
     * The framework uses this empty constructor when it recreates the fragment, which is why the
     * data goes through the arguments.
     */
    public VariableSelectDialog() {
    }

    public static VariableSelectDialog newInstance(int request_code, ArrayList<Variable> variables)
    {
        VariableSelectDialog dialog = new VariableSelectDialog();

        Bundle args = new Bundle();
        args.putParcelableArrayList("vars", variables);
        args.putInt("req", request_code);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.relevant_variable_title);

        ArrayList<Variable> variables = getArguments().getParcelableArrayList("vars");
        // Stored in a field so onClick can hand it back with the chosen name.
        request_code = getArguments().getInt("req");

        // Missing arguments give an empty list instead of a null adapter source.
        if (variables == null) {
            variables = new ArrayList<>();
        }

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, variables);

        // Makes this fragment the item listener, so onClick receives the index of the tapped row.
        builder.setAdapter(adapter, this);

        // A null listener means cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int position) {

        Variable var = adapter.getItem(position);


        VariableSelectListener variableSelectListener = (VariableSelectListener)getTargetFragment();
        if (variableSelectListener == null) {
            // Falls back to the hosting activity when no target fragment was set.
            variableSelectListener = (VariableSelectListener) getActivity();
        }
        // Nothing is reported when no item exists at the position or no listener was found.
        if (var!=null && variableSelectListener!=null) {
            variableSelectListener.onVariableSelected(request_code, var.getName());
        }
    }
}
