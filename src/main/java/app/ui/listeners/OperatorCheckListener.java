/*
 * Callback passing an operator entry and a boolean flag when it is checked.
 */
package app.ui.listeners;

import com.velvilix.bussewaoperator.model.OperatorDTO;

public interface OperatorCheckListener {
    void onOperatorChecked(OperatorDTO.OperatorsBean data, boolean operator);
}
