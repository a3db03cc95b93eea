/*
 * Static entry point that hands out three DAO interfaces, each backed by the getInstance result of
 * a content-provider implementation. Callers depend only on the interfaces, so the implementation
 * is chosen here. The private constructor prevents instances.
 */
package com.evrerel.ercs.publicaccounts.data;

import android.content.Context;

import com.cmcc.eas.data.ContentProviderApprovalDAO;
import com.cmcc.eas.data.OfficeApprovalDAO;
import com.evrerel.ercs.taskflow.data.ContentProviderTaskFlowDAO;
import com.evrerel.ercs.taskflow.data.TaskFlowDAO;

public class DaoFactory {

  private DaoFactory() {
  }

  public static PublicAccountsDAO getPublicAccountsDAO(Context ctx) {
    return ContentProviderDAO.getInstance(ctx);
  }

  public static OfficeApprovalDAO getOfficeApprovalDAO(Context ctx) {
    return ContentProviderApprovalDAO.getInstance(ctx);
  }

  public static TaskFlowDAO getTaskFlowDAO(Context ctx) {
    return ContentProviderTaskFlowDAO.getInstance(ctx);
  }
}
