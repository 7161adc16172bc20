/*
 * JSON mapping between LocalTaskData and its task file for PersistedTaskList. The sha1 and repoKey
 * feed the file name, while toStream writes the whole record, encoded with the platform default
 * charset.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.jalrenor.common.JsonUtils;

public class LocalDataTaskSerializer implements TaskSerializer<LocalTaskData> {

    @Override
    public LocalTaskData toObject(File file) {
        return JsonUtils.getInstance().readValue(file, LocalTaskData.class);
    }

    @Override
    public String getSha1(LocalTaskData localTaskData) {
        return localTaskData.sha1();
    }

    @Override
    public String getRepoKey(LocalTaskData localTaskData) {
        return localTaskData.repoKey();
    }

    @Override
    public InputStream toStream(LocalTaskData localTaskData) {
        return new ByteArrayInputStream(JsonUtils.getInstance().valueToString(localTaskData).getBytes());
    }
}
