/*
 * Callback receiving, in one call, the federated members to add and to delete.
 */
package org.jalrenor.storage.binstore.ifc;

import java.util.Collection;

public interface MirrorChangeListener {

    void mirrorsChanged(Collection<BinaryStoreFederatedMember> membersToAdd,
            Collection<BinaryStoreFederatedMember> membersToDelete);
}
