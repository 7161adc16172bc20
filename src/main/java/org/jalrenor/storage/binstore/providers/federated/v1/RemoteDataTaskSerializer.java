/*
 * JSON mapping between RemoteTaskData and its task file, mirroring the local serializer so the
 * persisted list can hold remote tasks. The file name uses the task's sha1 and repository key
 * getters, and toStream encodes with the platform default charset.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.binstore.providers.base.RemoteTaskData;

public class RemoteDataTaskSerializer implements TaskSerializer<RemoteTaskData> {

    @Override
    public RemoteTaskData toObject(File file) {
        return JsonUtils.getInstance().readValue(file, RemoteTaskData.class);
    }

    @Override
    public String getSha1(RemoteTaskData remoteTaskData) {
        return remoteTaskData.getSha1();
    }

    @Override
    public String getRepoKey(RemoteTaskData remoteTaskData) {
        return remoteTaskData.getRepoKey();
    }

    @Override
    public InputStream toStream(RemoteTaskData remoteTaskData) {
        return new ByteArrayInputStream(JsonUtils.getInstance().valueToString(remoteTaskData).getBytes());
    }
}
