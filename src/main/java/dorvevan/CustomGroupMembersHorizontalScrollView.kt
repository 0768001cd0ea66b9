package dorvevan

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import app.model.User

/**
 * The members bar of the bottom menu: one UserItemView per member, then, for admins, the invite
 * tile. Tapping a member selects it; tapping the selected member again clears the selection.
 */
class CustomGroupMembersHorizontalScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : HorizontalScrollView(context, attrs, defStyle) {
    private val membersLayout = LinearLayout(context)
    private var memberActions: MemberActions? = null
    private var selectedUserId: String? = null

    init {
        isHorizontalScrollBarEnabled = false
        addView(membersLayout)
    }

    fun setMemberActions(memberActions: MemberActions) {
        this.memberActions = memberActions
    }

    fun getSelectedUserId(): String? = selectedUserId

    fun setUsers(users: List<User>, isAdmin: Boolean) {
        membersLayout.removeAllViews()
        for (user in users) {
            val item = UserItemView(context)
            item.setUser(user)
            item.setUserActions(object : UserActionListener {
                override fun onUserClick() {
                    if (user.id == selectedUserId) {
                        clearSelectedUser()
                        memberActions?.onClear()
                    } else selectUser(user)
                }
            })
            membersLayout.addView(item)
        }
        if (isAdmin) {
            val invite = InviteMembersView(context)
            invite.setInviteMembersActions(object : RefreshListener {
                override fun onRefresh() {
                    invite.animateRotation(0f, 360f)
                    memberActions?.onInviteMembers()
                }
            })
            membersLayout.addView(invite)
        }
        markSelection()
    }

    /**
     * Selects the member as a tap does, so the listener hears of it.
     */
    fun selectUser(user: User) {
        selectedUserId = user.id
        markSelection()
        memberActions?.onMemberSelected(user)
    }

    fun clearSelectedUser() {
        selectedUserId = null
        markSelection()
    }

    fun reset() {
        clearSelectedUser()
        scrollTo(0, 0)
    }

    private fun markSelection() {
        for (i in 0 until membersLayout.childCount) {
            val item = membersLayout.getChildAt(i)
            if (item is UserItemView) item.setItemSelected(selectedUserId != null && item.member?.id == selectedUserId)
        }
    }
}
