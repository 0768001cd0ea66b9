package dorvevan

import app.model.User2

/**
 * Callbacks for clearing, picking a member and confirming the selection.
 */
interface MemberActions {
    fun onClear()
    fun onMemberSelected(member: User2)
    fun onConfirm()
}
