package mellevex.dcprocessing;

import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Chooses the priors of a study to retrieve: the MaxPriors newest. */
public class PriorRetrieveManager {
    PriorRetrieveConfig config;
    Set<String> autoRetrieve = new HashSet<String>();

    public PriorRetrieveManager(PriorRetrieveConfig config, String studyUid) {
        this.config = config;
    }

    /** Marks the MaxPriors newest priors by their DATE, then rewinds the result for its next reader. */
    public void process(RelevantResult result, IMSession session) {
        List<String[]> priors = new ArrayList<String[]>();
        while (result.next()) priors.add(new String[] {result.getValue("DATE"), result.getValue("SYUI")});
        result.beforeFirst();
        priors.sort(Comparator.comparing((String[] p) -> p[0], Comparator.nullsLast(Comparator.reverseOrder())));
        for (int i = 0; i < priors.size() && i < config.getMaxPriors(); i++) autoRetrieve.add(priors.get(i)[1]);
    }

    public boolean isAutoRetrieveStudy(String styiuid) {
        return autoRetrieve.contains(styiuid);
    }
}
