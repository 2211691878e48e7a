/*
 * Offers channels and moderators in one list for a question. loadRows puts channel rows first,
 * records how many there are in channelCount, then appends moderators; invite uses that count to
 * split the checked rows into channel ids and account ids and sends each non-empty group in its
 * own task.
 */
package com.bravazo.mod;

import com.bravazo.mod.main.storage.DatabaseManager;
import com.bravazo.mod.rest.AssignModeratorToQuestionTask;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks channels and moderators to assign to the question `conversationId`; channels come first.
 */
public class InviteMembersAndGroupsToQuestionActivity extends InviteMembersActivity {

    /**
     * Rows below this position are channels, the rest moderators.
     */
    private int channelCount;

    @Override
    protected void loadRows() {
        Map<Integer, String> shortNames = DatabaseManager.getInstance().getGroupsMap();
        Map<Integer, String> channelNames = DatabaseManager.getInstance().getChannelMap();
        List<String> notAssigned = DatabaseManager.getInstance().getNonAssignedChannelShortNames(assignees);
        for (Integer id : DatabaseManager.getInstance().getAppIds()) {
            String shortName = shortNames.get(id);
            // A channel is offered only if it has a short name and that name is among those not
            // yet assigned.
            if (shortName != null && notAssigned.contains(shortName)) {
                ids.add(id);
                // The label falls back to the short name when there is no channel name.
                names.add("# " + (channelNames.get(id) != null ? channelNames.get(id) : shortName));
            }
        }
        channelCount = ids.size();
        addModerators(null);
    }

    @Override
    protected void invite(List<Integer> rows) {
        Set<Integer> appIds = new LinkedHashSet<Integer>();
        Set<Integer> accountIds = new LinkedHashSet<Integer>();
        for (Integer row : rows) {
            // For example with 2 channels, rows [1, 3] put ids[1] into appIds and ids[3] into
            // accountIds.
            if (row < channelCount) {
                appIds.add(ids.get(row));
            } else {
                accountIds.add(ids.get(row));
            }
        }
        if (!appIds.isEmpty()) {
            new AssignModeratorToQuestionTask(this, appIds, conversationId, true).execute();
        }
        if (!accountIds.isEmpty()) {
            new AssignModeratorToQuestionTask(this, accountIds, conversationId, false).execute();
        }
    }
}
