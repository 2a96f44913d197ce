/*
 * Packs an activity, a payload and a string into one Runnable and, when run, hands them to one of
 * six on-call screen callbacks chosen by an integer selector. Selector 0 starts a schedule create,
 * 4 delivers a loaded schedule list, 1 to 3 reach the schedule and detail screens, and any other
 * value delivers a created schedule. The payload is held as Object and cast to the type the chosen
 * callback expects, so the selector and the payload type must match.
 */
package global.omemo.app.miniapps.oncall;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.List;

public final /* synthetic */ class ScheduleListActivity$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ XmppActivity f$0;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ String f$1;

    /**
     * Fixed to selector 0, so running it performs the create on whatever thread runs it, with the
     * ward as the payload.
     */
    public /* synthetic */ ScheduleListActivity$$ExternalSyntheticLambda0(ScheduleListActivity activity, String name, String ward) {
        this.$r8$classId = 0;
        this.f$0 = activity;
        this.f$1 = name;
        this.f$2 = ward;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                ScheduleListActivity scheduleListActivity = (ScheduleListActivity) this.f$0;
                String str = (String) this.f$2;
                ScheduleListActivity.forwardCreate(scheduleListActivity, this.f$1, str);
                return;
            case 1:
                OnCallScheduleActivity.$r8$lambda$10oPViI2Y01NKivc594c4hje_qc((OnCallScheduleActivity) this.f$0, (OnCallClient.CurrentSchedule) this.f$2, this.f$1);
                return;
            case 2:
                ScheduleDetailActivity.$r8$lambda$yqhoIlhUmpnw4bBsvh43iwX2ZNM((ScheduleDetailActivity) this.f$0, (OnCallClient.ShareRow) this.f$2, this.f$1);
                return;
            case 3:
                ScheduleDetailActivity.$r8$lambda$_4C1lZMD8eGY6zPTWHQ9KFS_4Ks((ScheduleDetailActivity) this.f$0, (OnCallClient.ScheduleDetail) this.f$2, this.f$1);
                return;
            case 4:
                ScheduleListActivity.forwardSchedulesLoaded((ScheduleListActivity) this.f$0, (List) this.f$2, this.f$1);
                return;
            default:
                ScheduleListActivity.forwardScheduleCreated((ScheduleListActivity) this.f$0, (OnCallClient.ScheduleSummary) this.f$2, this.f$1);
                return;
        }
    }

    /**
     * The caller picks the selector; for example 4 with a List payload and an error string routes
     * to the list-loaded handler.
     */
    public /* synthetic */ ScheduleListActivity$$ExternalSyntheticLambda0(XmppActivity activity, Object value, String message, int classId) {
        this.$r8$classId = classId;
        this.f$0 = activity;
        this.f$2 = value;
        this.f$1 = message;
    }
}
