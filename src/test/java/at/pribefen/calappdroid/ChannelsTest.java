package at.pribefen.calappdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ChannelsTest {

    private static IndiComTCPCommands.ResultInfo info(String name, String unit, float lower, float upper) {
        return IndiComTCPCommands.ResultInfo.newBuilder().setName(name).setUnit(unit)
                .setLowerLimit(lower).setUpperLimit(upper).build();
    }

    private static IndiComTCPCommands.RTPOnlineResult result(String name, String value) {
        return IndiComTCPCommands.RTPOnlineResult.newBuilder().setName(name).setValue(value).build();
    }

    @Test
    public void valuesMapBySlotNameWithZeroForMissingAndWorkPageApart() throws Exception {
        Channels channels = new Channels();
        channels.processNewParamNamesReply(IndiComTCPCommands.IndiComCommandReply.newBuilder()
                .setStatus(IndiComTCPCommands.IndiComCommandReply.StatusType.eOk)
                .setArgsGetResults(IndiComTCPCommands.GetResultsArgs.newBuilder()
                        .addResults(info("A", "V", 0, 0)).addResults(info("", "", 0, 0)).addResults(info("B", "", 0, 0)))
                .build().toByteArray());
        assertEquals(3, channels.listOfChannelObjects.size());

        channels.processNewValuesReply(Arrays.asList(result("B", "2,5"), result("%WorkPage", "1"), result("X", "9")));
        assertEquals(Arrays.asList("0", "0", "2,5"), channels.listOfValues);
        assertTrue(channels.checkIsReferenceOrWorkpage());

        channels.processNewValuesReply(Arrays.asList(result("A", "1"), result("%WorkPage", "0")));
        assertEquals(Arrays.asList("1", "0", "0"), channels.listOfValues);
        assertFalse(channels.checkIsReferenceOrWorkpage());
    }

    @Test
    public void ellipsizeKeepsTheStartAndTheLastCharacters() {
        assertEquals("abcdefghijkl...vwxyz", ValuesGridAdapter.ellipsize("abcdefghijklmnopqrstuvwxyz", 20, 5));
    }

    @Test
    public void channelObjectColoursNamesAndEmptySlots() {
        ChannelObject limited = new ChannelObject(info("P", "bar", 1, 5));
        assertEquals(ChannelObject.COLOR_INSIDE_LIMITS, limited.colorForValue(1));
        assertEquals(ChannelObject.COLOR_INSIDE_LIMITS, limited.colorForValue(5));
        assertEquals(ChannelObject.COLOR_OUTSIDE_LIMITS, limited.colorForValue(0.9f));
        assertEquals(ChannelObject.COLOR_OUTSIDE_LIMITS, limited.colorForValue(5.1f));
        assertEquals("P [bar]", limited.getNameAndUnit());

        ChannelObject unlimited = new ChannelObject(info("T", "", 0, 0));
        assertEquals(ChannelObject.COLOR_NORMAL, unlimited.colorForValue(-100));
        assertEquals("T", unlimited.getNameAndUnit());
        assertFalse(unlimited.isEmptyChannel());
        assertTrue(new ChannelObject(info("", "", 0, 0)).isEmptyChannel());
    }
}
