package dorvevan

import app.model.User

/**
 * Callbacks for clearing, picking a member and confirming the selection.
 */
interface MemberActions {
    fun onClear()
    fun onMemberSelected(member: User)
    fun onConfirm()
}
