/*
 * Groups usage counters and two dates as public mutable fields with no methods; callers read and
 * write the fields directly, with ints starting at 0 and Dates at null.
 */
package app.api;

import java.util.Date;

public final class UsageStats {
   public int  completionLength;
   public int  completionTokens;
   public Date freemiumRenewalDate;
   public int  freemiumRequests;
   public int  gpt35CompletionTokens;
   public int  gpt35RequestTokens;
   public int  gpt35Requests;
   public int  gpt4CompletionTokens;
   public int  gpt4DayRequests;
   public Date gpt4RequestDate;
   public int  gpt4RequestTokens;
   public int  gpt4Requests;
   public int  requestLength;
   public int  requestTokens;
   public int  totalCompletions;
   public int  totalRequests;
   public int  trialRequests;
}
