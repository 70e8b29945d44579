/*
 * Shows the operator's bus numbers so one can be assigned to a trip, and lets a new bus number be
 * registered. loadBusNumbers fetches the list. A code-1 reply fills the list view and wires the
 * add button and item taps, while a code-2 reply is read as add-form data and opens the add dialog
 * at once. Tapping a bus asks for confirmation, posts the assignment and, on success, returns the
 * number as "newBusNumber" with RESULT_OK. Each request shows the shared loading dialog, which
 * each listener and the shared error listener dismiss.
 */
package com.velvilix.bussewaoperator.activities.tripBasics;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import app.bus.adapters.BusNumberAdapter;
import app.util.ApiRequest;
import app.util.ApiUrls;
import app.util.AppUtils;
import com.google.gson.Gson;

import com.velvilix.bussewaoperator.R;
import com.velvilix.bussewaoperator.model.AddBusNoDTO;
import com.velvilix.bussewaoperator.model.BusNoDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BusNumberSetupActivity extends AppCompatActivity {
    private BusNumberSetupActivity context = BusNumberSetupActivity.this;
    private ListView busNumberListView;
    private AlertDialog loadingDialog;
    /**
     * The trip id arrives as a string extra under "tripDetail" and is sent unchanged in the add
     * and assign bodies.
     */
    private String tripId;
    private ImageView addBusButton;
    /**
     * Read from the intent, with -1 when absent; it is appended to the list and add-form URLs and
     * sent in the add body.
     */
    private int operatorId;
    private RequestQueue requestQueue;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_number_setup);
        bindViews();
        setupToolbar();
        // bindViews must run first, because loadBusNumbers uses the loadingDialog, operatorId and
        // requestQueue it sets.
        loadBusNumbers();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.bus_number_setup));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The reply is first parsed as BusNoDTO just to read its code. For code 2 the same text is
     * parsed again as AddBusNoDTO to get the lot, zone and vehicle-type lists, and the add dialog
     * opens only if its status is "success".
     */
    private Response.Listener<JSONObject> createBusListListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.dismiss();
                BusNoDTO busNoDTO = gson.fromJson(response.toString(), BusNoDTO.class);
                System.out.println("response:: " + response);
                if (busNoDTO.getCode() == 1) {
                    showBusNumbers(busNoDTO);
                } else if (busNoDTO.getCode() == 2) {
                    AddBusNoDTO dto = new Gson().fromJson(response.toString(), AddBusNoDTO.class);
                    if (dto.getStatus().equals("success")) {
                        showAddBusDialog(dto);
                    } else {
                        AppUtils.showErrorAlert(context, getString(R.string.SOMETHING_WRONG));
                    }
                } else {
                    AppUtils.showInfoAlert(context, getString(R.string.SOMETHING_WRONG));
                }
            }
        };
    }

    /**
     * One error handler serves every request on this screen: it logs, dismisses the loading dialog
     * and shows an error dialog. Other open dialogs, such as the add form, stay up.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingDialog.dismiss();
                AppUtils.showErrorDialog(context, error);
            }
        };
    }

    /**
     * The spinners show only codes; on submit, the chosen codes are mapped back to ids through the
     * same DTO lists. The dialog's own button does not dismiss it; only a successful add reply
     * closes it, so a failure leaves the typed number in place.
     */
    private void showAddBusDialog(final AddBusNoDTO dto) {
        View view = View.inflate(context, R.layout.layout_add_bus_num, null);
        final Spinner lotListSpinner = view.findViewById(R.id.lotListSpinner);
        final Spinner zoneListSpinner = view.findViewById(R.id.zoneListSpinner);
        final Spinner vTypeListSpinner = view.findViewById(R.id.vTypeListSpinner);
        final EditText busNumEditText = view.findViewById(R.id.busNumEditText);
        ArrayAdapter<String> lotAdapter = createCodeAdapter(dto.getLotList());
        lotListSpinner.setAdapter(lotAdapter);
        ArrayAdapter<String> zoneAdapter = createCodeAdapter(dto.getZoneList());
        zoneListSpinner.setAdapter(zoneAdapter);
        ArrayAdapter<String> vTypeAdapter = createCodeAdapter(dto.getVTypeList());
        vTypeListSpinner.setAdapter(vTypeAdapter);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(view);
        final AlertDialog addBusAlertDialog = dialogBuilder.create();
        addBusAlertDialog.show();
        view.findViewById(R.id.adNewBusNumButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String num = busNumEditText.getText().toString();
                // Only an empty number is rejected here; this button does no other check on it.
                if (num.equals("")) {
                    busNumEditText.setError(getString(R.string.required));
                } else {
                    loadingDialog.show();
                    String lotCode = lotListSpinner.getSelectedItem().toString();
                    String zoneCode = zoneListSpinner.getSelectedItem().toString();
                    String vTypeCode = vTypeListSpinner.getSelectedItem().toString();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", tripId);
                        jsonObject.put("busNo", num);
                        jsonObject.put("actionIndex", 1);
                        jsonObject.put("operatorId", operatorId);
                        jsonObject.put("lotId", findIdByCode(dto.getLotList(), lotCode));
                        jsonObject.put("zoneId", findIdByCode(dto.getZoneList(), zoneCode));
                        jsonObject.put("vTypeId", findIdByCode(dto.getVTypeList(), vTypeCode));
                        String url = AppUtils.getDefaultIp(context) + ApiUrls.busNoActionUrl;
                        // The dialog is passed to the listener so that a successful reply can
                        // close it.
                        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, jsonObject, createAddBusResponseListener(addBusAlertDialog), createErrorListener());
                        requestQueue.add(apiRequest);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends a GET to the bus-number setup URL with the operator id appended as the last path
     * segment; the reply is handled by createBusListListener.
     */
    private void loadBusNumbers() {
        loadingDialog.show();
        String url = AppUtils.getDefaultIp(context) + ApiUrls.busNoSetupUrl + "/" + operatorId;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, createBusListListener(), createErrorListener());
        requestQueue.add(apiRequest);
    }

    /**
     * Linear, case-insensitive search that returns the first matching entry's id, or -1 when no
     * code matches; that -1 is then sent as the id.
     */
    private int findIdByCode(List<AddBusNoDTO.ListBean> list, String code) {
        for (int i = 0; i < list.size(); i++) {
            AddBusNoDTO.ListBean listBean = list.get(i);
            if (listBean.getCode().equalsIgnoreCase(code)) {
                return listBean.getId();
            }
        }
        return -1;
    }

    /**
     * Items keep the list's order, so spinner position i matches list index i.
     */
    private ArrayAdapter<String> createCodeAdapter(List<AddBusNoDTO.ListBean> list) {
        List<String> stringList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            AddBusNoDTO.ListBean listBean = list.get(i);
            stringList.add(listBean.getCode());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, stringList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void bindViews() {
        busNumberListView = findViewById(R.id.busNoListView);
        addBusButton = findViewById(R.id.ivAddBusToolbar);
        gson = new Gson();
        requestQueue = Volley.newRequestQueue(context);
        tripId = getIntent().getStringExtra("tripDetail");
        operatorId = getIntent().getIntExtra("operatorId", -1);
        loadingDialog = AppUtils.createProgressDialog(context, getString(R.string.please_wait));
    }

    /**
     * Used by the toolbar add button. Unlike the list listener, it expects add-form data directly
     * and checks only the status.
     */
    private Response.Listener<JSONObject> createAddBusListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.dismiss();
                System.out.println("response:: " + response);
                AddBusNoDTO dto = new Gson().fromJson(response.toString(), AddBusNoDTO.class);
                if (dto.getStatus().equals("success")) {
                    showAddBusDialog(dto);
                } else {
                    AppUtils.showErrorAlert(context, getString(R.string.SOMETHING_WRONG));
                }
            }
        };
    }

    /**
     * On "success" it shows a toast, closes the add dialog and reloads the list so the new number
     * appears. Otherwise it shows the server's message, and the dialog stays open.
     */
    private Response.Listener<JSONObject> createAddBusResponseListener(final AlertDialog dialog) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("response:: " + response);
                loadingDialog.dismiss();
                try {
                    if (response.getString("status").equals("success")) {
                        String message = getString(R.string.new_bus_number);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        loadBusNumbers();
                    } else {
                        AppUtils.showErrorAlert(context, response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Fetches the lot, zone and vehicle-type lists for the operator, which the add dialog needs
     * before it can be built.
     */
    private void openAddBusForm() {
        loadingDialog.show();
        String url = AppUtils.getDefaultIp(context) + ApiUrls.addNewBusNoUrl + "/" + operatorId;
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, createAddBusListener(), createErrorListener());
        requestQueue.add(apiRequest);
    }

    /**
     * Posts {tripId, busNoId}; busNum is carried only so the success listener can return it to the
     * caller.
     */
    private void assignBusNumber(final String busNum, int busId) {
        loadingDialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tripId", tripId);
            jsonObject.put("busNoId", busId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = AppUtils.getDefaultIp(context) + ApiUrls.updateTripBusNoUrl;
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, url, jsonObject, createAssignResponseListener(busNum), createErrorListener());
        requestQueue.add(apiRequest);
    }

    /**
     * Reverses the DTO's list in place, so the adapter and the item-click lookup share one order
     * and a position maps to the tapped bus. The add button gets its listener only here, so it
     * does nothing until a code-1 reply has arrived.
     */
    private void showBusNumbers(BusNoDTO dto) {
        final List<BusNoDTO.BusNoListBean> busNos = dto.getBusNoList();
        Collections.reverse(busNos);
        BusNumberAdapter busNumberAdapter = new BusNumberAdapter(context, busNos, tripId, operatorId);
        busNumberListView.setAdapter(busNumberAdapter);
        addBusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddBusForm();
            }
        });
        busNumberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final BusNoDTO.BusNoListBean bus = busNos.get(position);
                confirmBusAssignment(bus);
            }
        });
    }

    private void confirmBusAssignment(final BusNoDTO.BusNoListBean bus) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // The confirmation text is the setup label followed directly by the bus number, a newline
        // and the confirm prompt.
        String message = getString(R.string.bus_number_setup) + bus.getBusno() + "\n";
        alertDialog.setMessage(message + getString(R.string.bus_num_set_confirm));
        alertDialog.setTitle(getString(R.string.confirmation));
        alertDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                assignBusNumber(bus.getBusno(), bus.getId());
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * On "success" it returns the chosen number to the caller and closes this screen. On "fail" it
     * shows the already-selected toast and keeps the list open. Any other status gets a generic
     * error alert.
     */
    private Response.Listener<JSONObject> createAssignResponseListener(final String busNum) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingDialog.dismiss();
                String message;
                System.out.println("response:: " + response);
                try {
                    String status = response.getString("status");
                    if (status.equals("success")) {
                        message = getString(R.string.new_bus_number);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("newBusNumber", busNum);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if (status.equals("fail")) {
                        message = getString(R.string.bus_num_selected_already);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    } else {
                        AppUtils.showErrorAlert(context, getString(R.string.SOMETHING_WRONG));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation runs as this screen finishes.
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
    }
}
