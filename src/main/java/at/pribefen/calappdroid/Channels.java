package at.pribefen.calappdroid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The grid's model: one ChannelObject per slot from the names reply, and one value per slot from
 * the latest batch.
 */
public class Channels {
    static final String WORK_PAGE = "%WorkPage";

    ArrayList listOfChannelObjects = new ArrayList();
    ArrayList listOfValues = new ArrayList();
    private boolean workPage = false;

    /**
     * Replaces the slots with the reply's result list, in grid order.
     */
    public void processNewParamNamesReply(byte[] replyBytes) throws Exception {
        IndiComTCPCommands.IndiComCommandReply reply = IndiComTCPCommands.IndiComCommandReply.parseFrom(replyBytes);
        ArrayList channelObjects = new ArrayList();
        for (IndiComTCPCommands.ResultInfo info : reply.getArgsGetResults().getResultsList()) {
            channelObjects.add(new ChannelObject(info));
        }
        listOfChannelObjects = channelObjects;
        listOfValues = new ArrayList();
    }

    /**
     * Gives each slot the value of the result of the same name, "0" where the batch has none.
     * %WorkPage is no slot: "1" means the work page is active.
     */
    public void processNewValuesReply(List<IndiComTCPCommands.RTPOnlineResult> results) {
        Map<String, String> valuesByName = new HashMap<String, String>();
        for (IndiComTCPCommands.RTPOnlineResult result : results) {
            if (WORK_PAGE.equals(result.getName())) {
                workPage = "1".equals(result.getValue());
            } else {
                valuesByName.put(result.getName(), result.getValue());
            }
        }
        ArrayList values = new ArrayList();
        for (Object channelObject : listOfChannelObjects) {
            String value = valuesByName.get(((ChannelObject) channelObject).name);
            values.add(value == null ? "0" : value);
        }
        listOfValues = values;
    }

    public boolean checkIsReferenceOrWorkpage() {
        return workPage;
    }
}
