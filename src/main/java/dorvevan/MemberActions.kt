package dorvevan

import app.model.User

/**
 * Callbacks for clearing, picking a member and the invite tile.
 */
interface MemberActions {
    fun onClear()
    fun onMemberSelected(member: User)
    fun onInviteMembers()
}
