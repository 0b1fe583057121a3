/*
 * Replays saved row set state onto a ViewRowSetImpl in activateRowSet. Bind and key parameters are
 * applied only when mDiffParams is set, and execute parameters always. Then come a non-default
 * view link mode and the forward-only flag. Finally the holder registers itself for deferred
 * activation, either on the default iterator or, if the row set had been executed, on the row set.
 */
package oracle.jbo.server;

import oracle.jbo.VariableValueManager;

class RowSetStateHolder extends IteratorStateHolder {
    String mRSName;

    Object[] mWhereParams;
    Object[] mKeyParams;
    Object[] mExecuteWhereParams;
    Object[] mExecuteKeyParams;
    byte mViewLinkMode;
    boolean mForwardOnly;
    boolean mExecuted;
    boolean mDiffParams;
    ViewRowSetImpl mRowSet;

    private void initFields() {
        // 2 is the default mode; activateRowSet only pushes other values to the row set.
        mViewLinkMode = 2;
    }

    RowSetStateHolder() {
        initFields();
    }

    RowSetStateHolder(ViewRowSetImpl rowset) {
        initFields();
        mRowSet = rowset;
    }

    void activateRowSet(ViewRowSetImpl rowset) {
        if (mDiffParams) {
            rowset.setParamValues(mKeyParams);

            activateWhereClauseParams(rowset, mWhereParams);

        }
        rowset.setExecuteParameters(mExecuteWhereParams, mExecuteKeyParams, mDiffParams);
        if (mViewLinkMode != 2) {
            rowset.setViewLinkMode(mViewLinkMode);
        }
        if (mForwardOnly) {
            rowset.setForwardOnly(true);
        }

        // Iterator activation takes precedence; the row set is only flagged when no iterator is
        // needed and it had been executed.
        if (requiresIteratorCreation()) {
            rowset.getDefaultRowSetIterator().setIteratorActivationRequired(this);
        } else {
            if (mExecuted) {
                rowset.setRowSetActivationRequired(this);
            }
        }
    }

    private void activateWhereClauseParams(ViewRowSetImpl rowset, Object[] where_params) {
        //set the where clause to null just to invalidate it.
        rowset.setWhereClauseParams(null);
        // Any other binding style takes the array as is, including null.
        if (rowset.getViewObjectImpl().getBindingStyle() != 2) {
            rowset.setWhereClauseParams(where_params);
        } else {
            if (where_params != null) {
                // each entry is a {name, value} pair; unnamed entries carry a 1-based index as name
                VariableValueManager vv = rowset.ensureVariableManager();
                for (int i = 0; i < where_params.length; i++) {
                    if (vv.findVariable((String)((Object[])where_params[i])[0]) != null) {
                        rowset.setNamedWhereClauseParam((String)((Object[])where_params[i])[0], ((Object[])where_params[i])[1]);
                    } else {
                        // The name is a 1-based position, so "3" sets index 2; a non-numeric name
                        // makes parseInt throw NumberFormatException.
                        rowset.setWhereClauseParam(Integer.parseInt((String)((Object[])where_params[i])[0]) -
                                                   1, ((Object[])where_params[i])[1]);
                    }
                }
                return;
            }
        }
    }
}
