package org.jalrenor.stubs;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jalrenor.rtfs.ArtifactoryFederationClient;
import org.jalrenor.rtfs.module.binariesTasks.RemotesInfo;
import org.jalrenor.rtfs.module.binariesTasks.STATUS;
import org.jalrenor.rtfs.module.binariesTasks.Task;
import org.jalrenor.rtfs.module.binariesTasks.Tasks;
import org.jalrenor.storage.binstore.ifc.BinaryStoreFederatedMember;
import org.jalrenor.storage.common.FederationTaskModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the federation service that the hosting server is connected to. It knows the members of each
 * federated repository from the host's settings, and the repository of a sha1 from the binaries this node reported
 * ({@link #insertTasks}) and the tasks it handed out ({@link #handOut}). It gives a member's token from the token
 * issuer of the nodes ({@link StandInTokenIssuer}), and records the status of each task.
 */
public class StandInFederationClient implements ArtifactoryFederationClient {
    private static final Logger log = LoggerFactory.getLogger(StandInFederationClient.class);
    private static final String FEDERATION_SERVICE_USE_CASE = "$federation-service$";

    private final Supplier<List<BinaryStoreFederatedMember>> members;
    private final StandInTokenIssuer tokenIssuer;
    private final Map<String, String> repoKeyBySha1 = new HashMap<>();
    private final Map<String, List<STATUS>> statusesByTaskId = new HashMap<>();

    public StandInFederationClient(Supplier<List<BinaryStoreFederatedMember>> members,
            StandInTokenIssuer tokenIssuer) {
        this.members = members;
        this.tokenIssuer = tokenIssuer;
    }

    /**
     * @return the members of the query's repository, or of the repository of the query's sha1; none when the
     * service knows neither
     */
    @Override
    public synchronized RemotesInfo getRemotes(Task query) {
        String repoKey = query.getRepoKey() != null ? query.getRepoKey() : repoKeyBySha1.get(query.getSha1());
        RemotesInfo.Builder remotes = RemotesInfo.newBuilder();
        if (repoKey != null) {
            remotes.setRepoKey(repoKey);
            members.get().stream().filter(member -> member.getLocalKey().equals(repoKey)).forEach(member ->
                    remotes.putUrlsToTokens(member.getRemoteUrl(), tokenIssuer.getToken(
                            baseUrl(member.getRemoteUrl()), FEDERATION_SERVICE_USE_CASE)));
        }
        RemotesInfo answer = remotes.build();
        log.info("Federation service: members of {} are {}", query.getRepoKey() != null ?
                "repository '" + repoKey + "'" : "sha1 " + query.getSha1(), answer.getUrlsToTokensMap().keySet());
        return answer;
    }

    @Override
    public synchronized void insertTasks(Tasks tasks) {
        for (Task task : tasks.getTasksList()) {
            log.info("Federation service: this node holds sha1 {} of repository '{}'", task.getSha1(),
                    task.getRepoKey());
            repoKeyBySha1.put(task.getSha1(), task.getRepoKey());
        }
    }

    @Override
    public synchronized void updateTask(Task task) {
        log.info("Federation service: task {} is {}", task.getTaskId(), task.getStatus());
        statusesByTaskId.computeIfAbsent(task.getTaskId(), id -> new ArrayList<>()).add(task.getStatus());
        notifyAll();
    }

    /**
     * The service hands the task to this node: it knows the repository of the task's sha1 from now on.
     */
    public synchronized void handOut(FederationTaskModel task) {
        repoKeyBySha1.put(task.sha1(), task.repoKey());
    }

    /**
     * Waits until the task has a status other than {@code IN_PROGRESS}, or the time is up.
     *
     * @return the statuses recorded for the task, in order
     */
    public synchronized List<STATUS> awaitEnd(String taskId, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<STATUS> statuses = statusesByTaskId.getOrDefault(taskId, List.of());
        while ((statuses.isEmpty() || statuses.getLast() == STATUS.IN_PROGRESS) &&
                System.currentTimeMillis() < end) {
            wait(Math.max(end - System.currentTimeMillis(), 1));
            statuses = statusesByTaskId.getOrDefault(taskId, List.of());
        }
        return List.copyOf(statuses);
    }

    private static String baseUrl(String url) {
        URI uri = URI.create(url);
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }
}
