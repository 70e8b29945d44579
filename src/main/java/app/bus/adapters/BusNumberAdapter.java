/*
 * Backs a list of bus numbers in which each row offers a delete icon and an edit icon. Delete asks
 * for confirmation, then POSTs actionIndex 3 to busNoActionUrl. On success it removes the row's
 * bean from busNumbers and refreshes. Edit first GETs the lot, zone and vehicle-type lists for the
 * operator, then opens a form. Its submit POSTs actionIndex 2, and on success the row's bean is
 * renamed in place. The edit and delete paths share one progress dialog, shown before each request
 * and dismissed by each response listener. They also share busMasterId, which is set when a row's
 * action starts and read later by the edit submit.
 */
package app.bus.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.AddBusNoDTO;
import com.velvilix.bussewaoperator.model.BusNoDTO.BusNoListBean;
import lib.request.queue.core.RequestQueueProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An adapter to display the available bus numbers.
 *
 */
public class BusNumberAdapter extends BaseAdapter {

    /**
     * Used for inflating rows, resolving strings, building dialogs and showing toasts.
     */
    private Context context;
    /**
     * Sent only as "id" in the edit request; nothing else reads it.
     */
    private String recordId;
    /**
     * Null until a row's edit or delete starts, then holds that row's bean id; the edit submit
     * reads it, so startEditBusNumber must run before the form is shown.
     */
    private Integer busMasterId = null;
    /**
     * Sent in every POST and appended to the setup URL of the edit GET.
     */
    private int operatorId;
    /**
     * The constructor keeps the caller's list reference, so removals and replacements made by the
     * response listeners change that same list.
     */
    private List<BusNoListBean> busNumbers;
    /**
     * One dialog shared by all requests, so at most one spinner is visible however many requests
     * are pending.
     */
    private AlertDialog progressDialog;
    private RequestQueue requestQueue;

    public BusNumberAdapter(Context context, List<BusNoListBean> busNumbers, String recordId, int operatorId) {
        this.context = context;
        this.recordId = recordId;
        this.busNumbers = busNumbers;
        this.operatorId = operatorId;
        // All three request kinds of this adapter are added to this one queue.
        requestQueue = RequestQueueProvider.getInstance(context).getRequestQueue();
        progressDialog = AppUtils.createProgressDialog(context, context.getString(R.string.please_wait));
    }

    /**
     * Common failure path for the setup GET, the edit POST and the delete POST: it logs the error,
     * hides the progress dialog and shows the error to the user.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
                AppUtils.showErrorDialog(context, error);
            }
        };
    }

    /**
     * Handles the setup GET; the body is parsed by Gson into AddBusNoDTO, and only a status of
     * exactly "success" opens the edit form, any other status shows a generic error.
     */
    private Response.Listener<JSONObject> createAddResponseListener(BusNoListBean bean) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                System.out.println("response:: " + response);
                AddBusNoDTO addBusNoDTO = new Gson().fromJson(response.toString(), AddBusNoDTO.class);

                if (addBusNoDTO.getStatus().equals("success")) {
                    showAddBusNumberDialog(addBusNoDTO, bean);
                } else {
                    String message = context.getString(R.string.SOMETHING_WRONG);
                    AppUtils.showErrorAlert(context, message);
                }
            }
        };
    }

    /**
     * Builds the edit form for the row's bean; the lot, zone and vehicle-type lists from the setup
     * response fill three spinners.
     */
    private void showAddBusNumberDialog(AddBusNoDTO addBusNoDTO, BusNoListBean bean) {
        @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.layout_add_bus_num, null);

        final Spinner lotListSpinner = view.findViewById(R.id.lotListSpinner);
        final Spinner zoneListSpinner = view.findViewById(R.id.zoneListSpinner);
        final Spinner vTypeListSpinner = view.findViewById(R.id.vTypeListSpinner);
        final EditText busNumEditText = view.findViewById(R.id.busNumEditText);

        // The spinners show codes only; at submit the ids are found again by code through
        // findIdByCode.
        lotListSpinner.setAdapter(createSpinnerAdapter(addBusNoDTO.getLotList()));
        zoneListSpinner.setAdapter(createSpinnerAdapter(addBusNoDTO.getZoneList()));
        vTypeListSpinner.setAdapter(createSpinnerAdapter(addBusNoDTO.getVTypeList()));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        // The dialog is handed to the edit response listener so the form closes only after a
        // successful save and stays open after a rejected one.
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // This is a view inside the form rather than a dialog button, so tapping it does not close
        // the dialog on its own.
        view.findViewById(R.id.adNewBusNumButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String busNumber = busNumEditText.getText().toString();

                // An empty field gets an error mark and no request is sent; text of only spaces is
                // not empty and passes.
                if (busNumber.equals("")) {
                    busNumEditText.setError(context.getString(R.string.required));
                } else {
                    progressDialog.show();
                    String lot = lotListSpinner.getSelectedItem().toString();
                    String zone = zoneListSpinner.getSelectedItem().toString();
                    String vType = vTypeListSpinner.getSelectedItem().toString();
                    // Example: zone "Z1", lot "L2", type "V3" and number "4567" give "Z1 L2 V3
                    // 4567", which becomes the row label on success without a reload.
                    String displayName = zone + " " + lot + " " + vType + " " + busNumber;

                    JSONObject params = new JSONObject();

                    try {
                        params.put("id", recordId);
                        params.put("busNo", busNumber);
                        // The edit path sends actionIndex 2 and the delete path sends 3, both to
                        // the same busNoActionUrl.
                        params.put("actionIndex", 2);
                        params.put("busMasterId", busMasterId);
                        params.put("operatorId", operatorId);
                        // findIdByCode returns -1 when no entry has the selected code, and that -1
                        // is sent as the id.
                        params.put("lotId", findIdByCode(addBusNoDTO.getLotList(), lot));
                        params.put("zoneId", findIdByCode(addBusNoDTO.getZoneList(), zone));
                        params.put("vTypeId", findIdByCode(addBusNoDTO.getVTypeList(), vType));
                        String url = AppUtils.getDefaultIp(context) + ApiUrls.busNoActionUrl;
                        ApiRequest apiRequest = new ApiRequest(Method.POST, url, params, createEditResponseListener(displayName, bean, alertDialog), createErrorListener());
                        requestQueue.add(apiRequest);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Nothing is sent until OK is tapped; Cancel only closes the warning dialog.
     */
    private void confirmDeleteBusNumber(BusNoListBean bean) {
        String message = context.getString(R.string.remove_bus_number);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setTitle(context.getString(R.string.warning));

        alertDialogBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteBusNumber(bean);
            }
        });

        alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Records the row's id in busMasterId and POSTs only operatorId, actionIndex 3 and
     * busMasterId; recordId is not part of a delete.
     */
    private void deleteBusNumber(BusNoListBean bean) {
        progressDialog.show();
        busMasterId = bean.getId();

        JSONObject params = new JSONObject();

        try {
            params.put("operatorId", operatorId);
            params.put("actionIndex", 3);
            params.put("busMasterId", busMasterId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = AppUtils.getDefaultIp(context) + ApiUrls.busNoActionUrl;
        ApiRequest apiRequest = new ApiRequest(Method.POST, url, params, createDeleteResponseListener(bean), createErrorListener());
        requestQueue.add(apiRequest);
    }

    /**
     * Records the row's id and fetches the setup lists from busNoSetupUrl plus "/" plus
     * operatorId; the form opens only when that response arrives.
     */
    private void startEditBusNumber(BusNoListBean bean) {
        busMasterId = bean.getId();
        progressDialog.show();
        String url = AppUtils
                .getDefaultIp(context) + ApiUrls.busNoSetupUrl + "/" + operatorId;
        ApiRequest apiRequest = new ApiRequest(Method.GET, url, createAddResponseListener(bean), createErrorListener());
        requestQueue.add(apiRequest);
    }

    /**
     * Linear, case-insensitive search of the list by code, in which the first match wins; the
     * result is -1 when the list is empty or no code matches.
     */
    private int findIdByCode(List<AddBusNoDTO.ListBean> records, String code) {
        int id = -1;

        for (int i = 0; i < records.size(); i++) {
            AddBusNoDTO.ListBean bean = records.get(i);

            if (bean.getCode().equalsIgnoreCase(code)) {
                id = bean.getId();
                break;
            }
        }

        return id;
    }

    /**
     * Keeps the list order, so spinner position i shows the code of list entry i.
     */
    private ArrayAdapter<String> createSpinnerAdapter(List<AddBusNoDTO.ListBean> list) {
        List<String> arrayList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            arrayList.add(list.get(i).getCode());
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, arrayList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return spinnerAdapter;
    }

    /**
     * On "success" the listener sets the bean's bus number to displayName, replaces the list entry
     * with the same id, refreshes, toasts and closes the form. Otherwise it shows the server's
     * "message" and leaves the form open for another try.
     */
    private Response.Listener<JSONObject> createEditResponseListener(String displayName, BusNoListBean bean, AlertDialog alertDialog) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("response:: " + response);
                progressDialog.dismiss();

                try {
                    if (response.getString("status").equals("success")) {
                        bean.setBusno(displayName);

                        // Only the first entry with a matching id is replaced, and the refresh
                        // runs once because of the break.
                        for (int i = 0; i < busNumbers.size(); i++) {
                            if (busNumbers.get(i).getId() == bean.getId()) {
                                busNumbers.set(i, bean);
                                notifyDataSetChanged();
                                break;
                            }
                        }

                        String message = context.getString(R.string.bus_number_edited);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        alertDialog.dismiss();
                    } else {
                        String errorMessage = response.getString("message");
                        AppUtils.showErrorAlert(context, errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * On "success" the listener removes the bean and refreshes the list; otherwise it shows the
     * server's "message" and the list is unchanged.
     */
    private Response.Listener<JSONObject> createDeleteResponseListener(BusNoListBean bean) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("response:: " + response);
                progressDialog.dismiss();

                try {
                    if (response.getString("status").equals("success")) {
                        // The bean came from this list in getView, so remove finds it by equals.
                        busNumbers.remove(bean);
                        notifyDataSetChanged();
                        String message = context.getString(R.string.bus_number_removed);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    } else {
                        String errorMessage = response.getString("message");
                        AppUtils.showErrorAlert(context, errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public int getCount() {
        return busNumbers.size();
    }

    /**
     * getView reads busNumbers directly and does not go through getItem or getItemId.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Reuses convertView when given one. Each bind attaches a new click listener bound to this
     * position's bean, so a recycled row acts on the bus it now shows.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.row_available_bus_number, parent, false);
        }

        BusNoListBean bean = busNumbers.get(position);
        TextView busNumTextView = view.findViewById(R.id.busNumText);
        busNumTextView.setText(bean.getBusno());

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both icons and branches on the tapped view's id.
                switch (v.getId()) {
                    case R.id.iVDltBusNo:
                        confirmDeleteBusNumber(bean);
                        break;

                    case R.id.iVEditBusNo:
                        startEditBusNumber(bean);
                        break;
                }
            }
        };

        view.findViewById(R.id.iVDltBusNo).setOnClickListener(onClickListener);
        view.findViewById(R.id.iVEditBusNo).setOnClickListener(onClickListener);
        return view;
    }
}
