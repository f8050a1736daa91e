package com.ralrazo.sharing.sync

/**
 * Decides what to do with a shared note, given the local text, the version
 * both sides last agreed on and what the other side currently publishes.
 */
object NoteReconciler {

    /**
     * Returns the action to take and the synced version to keep afterwards.
     * [fingerprint] maps a note text to the fingerprint stored in [SyncedVersion].
     */
    fun decide(
        local: String?,
        synced: SyncedVersion?,
        remote: RemoteNote,
        check: NoteCheck,
        fingerprint: (String) -> String,
    ): NoteDecision {
        // Nothing has been published by the other side.
        if (remote is RemoteNote.Absent) {
            // Neither side has the note, so the synced version is dropped as well.
            if (local == null) return NoteDecision(NoteAction.Nothing, null)
            // An incoming check never publishes; the local text waits for an outgoing one.
            if (check == NoteCheck.INCOMING) return NoteDecision(NoteAction.Nothing, synced)
            return share(local, synced, fingerprint)
        }

        // remoteBody is null whenever the remote is not Present.
        val present = remote as? RemoteNote.Present
        val remoteBody = present?.body
        // Both sides already hold the same text.
        if (local == remoteBody)
            // Also reached when both texts are null; then no synced version is kept.
            return NoteDecision(NoteAction.Nothing, local?.let { caughtUp(it, synced, fingerprint) })

        // The remote text was made from exactly the local text, so it supersedes it.
        if (present != null && local != null && present.madeFrom == fingerprint(local))
            return takeRemote(remoteBody, fingerprint)

        // A side counts as changed when its fingerprint differs from the synced one. With no
        // synced version, any existing text counts as changed and a missing one does not.
        val localChanged = local?.let(fingerprint) != synced?.fingerprint
        val remoteChanged = remoteBody?.let(fingerprint) != synced?.fingerprint
        when {
            // Only the other side changed.
            !localChanged -> {
                // The remote text was made from the same version as our last published one,
                // but it is not ours: merge against the text ours was made from.
                if (present != null && synced?.madeFrom != null &&
                    present.madeFrom == synced.madeFrom && present.madeFrom != synced.fingerprint
                ) {
                    if (check == NoteCheck.INCOMING) return NoteDecision(NoteAction.Nothing, synced)
                    // madeFromText is recorded by share and merged; when it is null, merged
                    // reports both texts as a conflict.
                    return merged(synced.madeFromText, local!!, present, fingerprint)
                }

                // Also covers a remote without a body, which removes the local note.
                return takeRemote(remoteBody, fingerprint)
            }
            // Under an incoming check, local changes are left for an outgoing one, whatever the
            // remote did.
            check == NoteCheck.INCOMING -> return NoteDecision(NoteAction.Nothing, synced)
            // Only this side changed.
            !remoteChanged -> return share(local, synced, fingerprint)
        }

        // Both sides changed.
        if (local == null) return NoteDecision(NoteAction.Write(present!!.body), present.body.version(fingerprint))
        // The other side has no body to merge with, so the local text is published.
        if (present == null) return share(local, synced, fingerprint)
        // The agreed text is only a usable base if it still matches the agreed fingerprint.
        val base = synced?.text?.takeIf { fingerprint(it) == synced.fingerprint }
        // A base that is missing or no longer matches its fingerprint yields a conflict of both
        // full texts instead of a merge.
        return merged(base, local, present, fingerprint)
    }

    private fun takeRemote(remote: String?, fingerprint: (String) -> String) =
        if (remote == null) NoteDecision(NoteAction.Remove, null)
        else NoteDecision(NoteAction.Write(remote), remote.version(fingerprint))

    private fun share(local: String?, synced: SyncedVersion?, fingerprint: (String) -> String): NoteDecision {
        if (local == null) return NoteDecision(NoteAction.Withdraw, null)
        // The fingerprint of the version this text was made from.
        val madeFrom = synced?.fingerprint.orEmpty()
        val version = local.version(fingerprint)
        // The previous fingerprint and text become madeFrom and madeFromText, so a remote made
        // from the same version can later be merged against that text.
        return NoteDecision(
            NoteAction.Publish(local, madeFrom),
            SyncedVersion(version.fingerprint, local, synced?.fingerprint, synced?.text)
        )
    }

    /**
     * Merges [local] and the remote text against [base]. Without a base both
     * texts are reported as a conflict; a merge that equals the remote text
     * simply takes it.
     */
    private fun merged(
        base: String?,
        local: String,
        remote: RemoteNote.Present,
        fingerprint: (String) -> String,
    ): NoteDecision {
        if (base == null) {
            return NoteDecision(NoteAction.Conflict(remote.body, local), remote.body.version(fingerprint))
        }
        val merged = NoteMerge.merge(base, local, remote.body)
        // A merge that adds nothing to the remote text needs no Merge action.
        if (merged.text == remote.body)
            return NoteDecision(NoteAction.Write(remote.body), remote.body.version(fingerprint))
        val theirs = fingerprint(remote.body)
        // The remote fingerprint and text become madeFrom and madeFromText of the merged version.
        return NoteDecision(
            NoteAction.Merge(merged.text, theirs, merged.conflicts),
            SyncedVersion(fingerprint(merged.text), merged.text, theirs, remote.body)
        )
    }

    /** Keeps the synced version when it matches [text], otherwise starts a new one. */
    private fun caughtUp(text: String, synced: SyncedVersion?, fingerprint: (String) -> String): SyncedVersion =
        synced?.takeIf { it.fingerprint == fingerprint(text) }?.copy(text = text) ?: text.version(fingerprint)

    private fun String.version(fingerprint: (String) -> String) = SyncedVersion(fingerprint(this), this)
}
