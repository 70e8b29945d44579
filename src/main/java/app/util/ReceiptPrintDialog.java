/*
 * A print dialog that connects to a paired Bluetooth printer over an RFCOMM socket and sends a
 * receipt. Touching the spinner fills it with bonded devices. Connecting runs on a background
 * thread and posts its result to the status views. Printing writes either two rendered page views
 * as bitmaps or the header and footer text lines. The status text doubles as state: the print and
 * cancel handlers compare it with the "connected" and "action completed" strings to decide what is
 * allowed. Each dismissal in this class closes the shared socket first.
 */
package app.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvilix.bussewaoperator.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ReceiptPrintDialog extends AlertDialog implements View.OnClickListener {
    private static final UUID sppUuid = UUID.fromString("");
    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private List<String> headerLines;
    private List<String> footerLines;
    /**
     * Set when a print starts and kept after success; cleared on failure, cancel or completion.
     * From the connected state it blocks a second print.
     */
    private boolean printing = false;
    private TextView statusText;
    private ImageView statusImage;
    private Spinner printerSpinner;
    private Button completeButton;
    /**
     * The dialog actually on screen, built in setupDialog from a separate builder. Every dismissal
     * goes through this field rather than through this instance.
     */
    private AlertDialog dialog;
    private OutputStream outputStream = null;
    private BluetoothSocket bluetoothSocket = null;

    /**
     * When non-null, printing renders its first two views as bitmaps instead of the text lines.
     */
    private List<View> pageViews;

    public ReceiptPrintDialog(Context context, List<String> headerLines, List<String> footerLines) {
        super(context);
        this.context = context;
        this.headerLines = headerLines;
        this.footerLines = footerLines;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        setupDialog();
    }

    /**
     * Printing is allowed from "connected" when Bluetooth is on and no print is running, or from
     * "action completed" for a reprint. Any other status, such as connecting or failed, reports
     * not connected.
     */
    private void onPrintClicked() {
        if (statusText.getText().toString().equals(context.getString(R.string.connected))) {
            if (!bluetoothAdapter.isEnabled()) {
                AppUtils.showMessageDialog(context, getContext().getString(R.string.print_receipt), context.getString(R.string.noBluetooth));
                return;
            }
            if (printing) {
                return;
            }
        } else if (!statusText.getText().toString().equals(context.getString(R.string.actionCompleted))) {
            AppUtils.showMessageDialog(context, context.getString(R.string.print_receipt), context.getString(R.string.not_connected));
            return;
        }
        printReceipt();
    }

    /**
     * Wires the three action areas of the inflated layout to onClick, which dispatches on their
     * ids.
     */
    private void bindViews(View dialogView) {
        statusText = dialogView.findViewById(R.id.tVPrintStatus);
        statusImage = dialogView.findViewById(R.id.iVStatusImage);
        printerSpinner = dialogView.findViewById(R.id.spinnerBTList);
        completeButton = dialogView.findViewById(R.id.buttonActionComplete);
        View connectPrinter = dialogView.findViewById(R.id.lLConnectPrinter);
        connectPrinter.setOnClickListener(this);
        View cancel = dialogView.findViewById(R.id.lLCancel);
        cancel.setOnClickListener(this);
        View printData = dialogView.findViewById(R.id.lLPrintData);
        printData.setOnClickListener(this);
    }

    /**
     * Writes one header line per row. The separator and footer lines follow only when there are
     * footers. A closing separator and a run of line feeds end the receipt.
     */
    private void printText() throws IOException {
        byte[] cc = new byte[]{};
        outputStream.write(cc);

        outputStream.write(LineBreak.newlineBytes);
        int count = 0;
        while (count < headerLines.size()) {
            outputStream.write(headerLines.get(count).getBytes(""));
            feedLines(1);
            count++;
        }
        if (footerLines.size() > 0) {
            outputStream.write("================================".getBytes());
            feedLines(1);
            count = 0;
            while (count < footerLines.size()) {
                outputStream.write(footerLines.get(count).getBytes(""));
                feedLines(1);
                count++;
            }
        }
        outputStream.write("================================".getBytes());
        feedLines(2);
        // Two calls of two feeds each, so the receipt ends with four newlines after the last
        // separator.
        feedLines(2);
    }

    private void onCancelClicked() {
        // After a finished print the dialog closes without asking. Otherwise the user must confirm
        // leaving without a printout.
        if (statusText.getText().toString().equals(context.getString(R.string.actionCompleted))) {
            printing = false;
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            dialog.dismiss();
        } else {
            //confirm cancel dialog opens
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(context.getString(R.string.print_ticket));
            dialogBuilder.setMessage(context.getString(R.string.continue_without_printing));
            dialogBuilder.setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    printing = false;
                    if (bluetoothSocket != null) {
                        try {
                            bluetoothSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Qualified with ReceiptPrintDialog.this because the parameter named dialog
                    // here is the confirmation dialog.
                    ReceiptPrintDialog.this.dialog.dismiss();
                }
            });

            // set negative button
            dialogBuilder.setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes only the confirmation; the print dialog stays open.
                    dialog.dismiss();
                }
            });

            // create and show the alert dialog
            dialogBuilder.show();

        }
    }

    @SuppressLint("")
    private void onConnectClicked() {
        // The placeholder entry at index 0 means no printer was chosen.
        if (printerSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.spinner_first_value))) {
            AppUtils.showMessageDialog(context, context.getString(R.string.print_receipt), context.getString(R.string.spinner_first_value));
        } else {
            statusImage.setImageResource(R.drawable.connecting_icon);
            statusText.setText(getContext().getString(R.string.printer_connecting));
            // Created on the calling UI thread, so the posted status updates run there rather than
            // on the worker.
            Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    String addressTxt = (String) printerSpinner.getSelectedItem();
                    // Entries are built as name#address, and a Bluetooth address is 17 characters,
                    // e.g. "AA:BB:CC:DD:EE:FF", so the last 17 characters are the address.
                    String address = addressTxt.substring(addressTxt.length() - 17);
                    try {
                        BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(address);
                        bluetoothSocket = btDevice.createRfcommSocketToServiceRecord(sppUuid);
                        // connect() blocks until the link is up or fails, which is why this runs
                        // off the UI thread.
                        bluetoothSocket.connect();
                        handler.post(() -> {
                            statusImage.setImageResource(R.drawable.printer_connected);
                            statusText.setText(context.getString(R.string.connected));
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.post(() -> {
                            statusImage.setImageResource(R.drawable.connection_broken);
                            statusText.setText(context.getString(R.string.connectionFailed));
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Sends one newline sequence per requested line; zero or a negative count sends nothing.
     */
    private void feedLines(int lines) throws IOException {
        for (int i = 0; i < lines; i++) {
            outputStream.write(LineBreak.newlineBytes);
        }
    }


    @SuppressLint("InflateParams")
    private void setupDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.layout_print_receipt, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //Opening Layout or setting View
        builder.setView(dialogView);
        //binding Views
        bindViews(dialogView);

        setupPrinterSpinner();

        // builder.show() creates and displays the dialog. The views are bound beforehand, so the
        // handlers work as soon as it appears.
        dialog = builder.show();
    }

    private void printReceipt() {
        try {
            printing = true;
            // Uses the socket connected in onConnectClicked. onPrintClicked only reaches here
            // after the status has shown connected or completed.
            outputStream = bluetoothSocket.getOutputStream();
            if (pageViews != null) {
                if (pageViews.size() >= 2) {
                    // Only the first two views are printed, each followed by a command and one
                    // line feed. With fewer than two views a message is shown, and the status
                    // still moves to completed below.
                    for (int i = 0; i < 2; i++) {
                        // The encoder prints from its constructor, so creating it prints the whole
                        // page. Its own write errors go to the status views.
                        new PrinterBitmapEncoder(false, outputStream, statusImage, statusText, viewToBitmap(pageViews.get(i)));
                        byte[] cmd = new byte[]{};

                        outputStream.write(cmd);
                        feedLines(1);
                    }
                } else {
                    AppUtils.showMessageDialog(context, "tt", "not enough");
                }
            } else {
                printText();
            }
            // Pushes any buffered bytes before the status turns to completed. From that status
            // onPrintClicked allows a reprint on the same socket.
            outputStream.flush();
            statusImage.setImageResource(R.drawable.action_completed);
            statusText.setText(context.getString(R.string.actionCompleted));
            completeButton.setVisibility(View.VISIBLE);
            // The complete button ends the session: it clears printing, closes the socket and
            // dismisses.
            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    printing = false;
                    if (bluetoothSocket != null) {
                        try {
                            bluetoothSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    dialog.dismiss();
                }
            });

        } catch (IOException e) {
            // A failed write clears printing and shows the failure status. onPrintClicked then
            // refuses to print until a new connection succeeds.
            printing = false;
            e.printStackTrace();
            statusImage.setImageResource(R.drawable.connection_broken);
            statusText.setText(context.getString(R.string.connectionFailed));

        }
    }

    /**
     * Draws the view at its current size into an ARGB_8888 bitmap. A view with zero width or
     * height makes createBitmap throw IllegalArgumentException.
     */
    private Bitmap viewToBitmap(View mView) {
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Lays the view out again at its current bounds so its children are positioned before
        // drawing.
        mView.layout(mView.getLeft(), mView.getTop(), mView.getRight(), mView.getBottom());
        mView.draw(canvas);
        return bitmap;
    }

    private void setupPrinterSpinner() {
        final List<String> choices = new ArrayList<>();
        // Index 0 is a placeholder that always stays; device entries are appended after it.
        choices.add(context.getString(R.string.spinner_first_value));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, choices);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printerSpinner.setAdapter(spinnerAdapter);
        printerSpinner.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the finger-up event refreshes the list. Returning false lets the spinner
                // still handle the touch and open its drop-down.
                if (motionEvent.getAction() != MotionEvent.ACTION_UP)
                    return false;
                try {
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        AppUtils.showMessageDialog(context, context.getString(R.string.print_receipt), context.getString(R.string.noBluetooth));
                        return false;
                    }
                    Set<BluetoothDevice> deviceSet = bluetoothAdapter.getBondedDevices();
                    // Drops earlier device entries so repeated touches don't duplicate them. The
                    // adapter shows this same list object.
                    while (choices.size() > 1) {
                        choices.remove(1);
                    }
                    // An empty set shows a message, and the list keeps only the placeholder.
                    if (deviceSet.size() == 0) {
                        AppUtils.showMessageDialog(context, context.getString(R.string.print_receipt), context.getString(R.string.noPairedDevice));

                    }
                    for (BluetoothDevice device : deviceSet) {
                        // The address goes last so onConnectClicked can cut it off the end.
                        choices.add("" + device.getName() + ("#") + device.getAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Dispatches the three clickable areas wired in bindViews; clicks on any other view do
        // nothing.
        switch (view.getId()) {
            case R.id.lLCancel:
                onCancelClicked();
                break;
            case R.id.lLPrintData:
                onPrintClicked();
                break;
            case R.id.lLConnectPrinter:
                onConnectClicked();
                break;
        }
    }
}
