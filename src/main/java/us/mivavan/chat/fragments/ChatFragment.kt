/*
 * Shows one conversation and lets the user write in it. On view creation it requests the
 * conversation by id over HTTP, parses the reply into a Chat with Gson, puts the other
 * participant's name and picture in the shared toolbar, and binds the message list to a
 * MessagesAdapter. The send, attach and toolbar-name click handlers are set only inside that
 * success callback, so they do nothing until the first load succeeds. Live messages come over the
 * shared socket, whose handlers are registered in onResume and all removed in onPause. The options
 * menu posts block and report requests against the participant.
 */
package us.mivavan.chat.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler
import com.squareup.picasso.Picasso

import cz.msebera.android.httpclient.Header

import de.hdodenhof.circleimageview.CircleImageView

import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

import us.mivavan.chat.R
import us.mivavan.chat.adapter.MessagesAdapter
import us.mivavan.chat.classes.Chat
import us.mivavan.chat.classes.Messages
import us.mivavan.chat.common.BaseFragment
import us.mivavan.chat.dialog.DialogGetDataForMessage
import us.mivavan.chat.interfaces.OnImagePickedListener

/**
 * Meant to be built with newInstance; without arguments conversation_id stays 0 and every request,
 * socket emit and dialog argument uses conversation 0.
 */
class ChatFragment : BaseFragment() {

    /**
     * Used in the load URL, the send body, the socket "conversation" emit and the attach dialog
     * arguments.
     */
    private var conversation_id: Int = 0

    var messages: RecyclerView? = null
    private var messagesArrayList: ArrayList<Messages>? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Goes into the load path, then is overwritten with the chat's total_messages once the load
     * succeeds.
     */
    var offset: Int = 0
    /**
     * Page size, sent as the last segment of the load path.
     */
    private val length = 40
    private var rootView: View? = null

    var attach: ImageView? = null
    var send: ImageView? = null
    var toSend: EditText? = null

    var chat: Chat? = null
    var adapter: MessagesAdapter? = null

    override fun getFragmentTag(): String
        = "ChatFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            conversation_id = arguments!!.getInt(ARG_PARAM1)
        }
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.settings, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false)
        messages = rootView!!.findViewById(R.id.messages)
        attach = rootView!!.findViewById(R.id.attach)
        send = rootView!!.findViewById(R.id.send)
        toSend = rootView!!.findViewById(R.id.to_send)
        // reverseLayout is true, so item 0 is drawn at the bottom; inserting at index 0 therefore
        // puts the newest message at the bottom of the screen.
        layoutManager = LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL,
                true)

        messages!!.layoutManager = layoutManager

        // Path is MESSAGES/conversation_id/offset/length. Each new view loads from the newest
        // message, so conversation 7 requests ".../7/0/40".
        offset = 0
        config!!.get(config!!.MESSAGES + "/" + conversation_id + "/" + offset + "/" + length, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                Log.e("messages", String(responseBody))
                val gson = Gson()
                val parser = JsonParser()
                // The body must be JSON that fits Chat; the later participants!! and messages!!
                // calls need both fields present in the reply.
                chat = gson.fromJson(parser.parse(String(responseBody)), Chat::class.java)
                // For example, a conversation holding 120 messages leaves offset at 120.
                offset = chat!!.total_messages
                // Falls back to the nickname when neither name nor surname is set
                val name = if (chat!!.participants!!.user_name == "" && chat!!.participants!!.user_surname == "") {
                    chat!!.participants!!.user_nickname + " "
                } else {
                    (chat!!.participants!!.user_name + " " +
                            chat!!.participants!!.user_surname
                            + " ")
                }
                // The fragment can be detached by the time the reply arrives, and then the toolbar
                // update is skipped.
                if (activity != null) {
                    mBridge!!.toolbar!!.findViewById<TextView>(R.id.name).text = name

                    val profilePic = mBridge!!.toolbar!!.findViewById<CircleImageView>(R.id.image_profile)
                    profilePic.visibility = View.VISIBLE

                    // A null or empty image name shows the local placeholder instead of loading a
                    // URL.
                    if (!chat!!.participants!!.user_image.isNullOrEmpty()) {
                        Picasso.get().load(config!!.getUrlImage(chat!!.participants!!.user_image!!)).into(profilePic)
                    } else {
                        profilePic.setImageResource(R.drawable.ic_add_profile)
                    }
                }
                adapter = MessagesAdapter(activity, chat!!.messages!!)
                messages!!.adapter = adapter

                // The click needs config.type above 0 to open the participant's profile; at 0 or
                // below it only shows a toast.
                mBridge!!.toolbar!!.findViewById<View>(R.id.name).setOnClickListener {
                    if (config!!.type > 0) {
                        val f = ProfileFragment.newInstance(chat!!.participants!!.user_id)
                        mBridge!!.switchToFragment(f, false)
                    } else {
                        if (activity != null) Toast.makeText(activity,
                                R.string.have_to_create_account,
                                Toast.LENGTH_SHORT)
                                .show()
                    }
                }
                send!!.setOnClickListener(View.OnClickListener {
                    // Only spaces are stripped for this check, so "   " sends nothing while text
                    // made only of tabs or newlines still goes out.
                    if (toSend!!.text.toString().replace(" ", "").length > 0) {
                        var data = JsonObject()
                        data.addProperty("conversation_id", conversation_id)
                        // The text is sent exactly as typed, leading and trailing spaces included.
                        data.addProperty("text", toSend!!.text.toString())
                        // The message is shown before the POST returns and taken out again if
                        // sending fails. The "newmessage" handler skips the user's own sender_id so
                        // this entry is not shown twice.
                        val message = Messages(toSend!!.text.toString(), config!!.userId)
                        chat!!.messages!!.add(0, message)
                        adapter!!.notifyDataSetChanged()
                        // Cleared only after the text has been read into both the body and the
                        // local entry.
                        toSend!!.setText("")
                        // The body looks like {"conversation_id":7,"text":"hi"} for conversation
                        // 7.
                        config!!.post(activity!!, config!!.MESSAGES, data.toString(),
                                object : AsyncHttpResponseHandler() {
                                    override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                                        Log.e("sendMessage", String(responseBody))
                                        // On success the local entry stays as it is, and an
                                        // Answers event records the sender id.
                                        Answers.getInstance().logCustom(CustomEvent("Send message")
                                                .putCustomAttribute("Sender id", config!!.userId))
                                    }

                                    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                                        error.printStackTrace()
                                        // Takes out the same object that was inserted at index 0
                                        // before the POST.
                                        chat!!.messages!!.remove(message)
                                        adapter!!.notifyDataSetChanged()
                                        if (activity != null) Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                    }
                })
                // Opens DialogGetDataForMessage with type 0, the conversation id and a parcelable
                // listener under the keys "type", "conversation_id" and "listener".
                attach!!.setOnClickListener{
                    val args = Bundle()
                    args.putInt("type", 0)
                    args.putInt("conversation_id", conversation_id)
                    args.putParcelable("listener", object : OnImagePickedListener {
                        override fun writeToParcel(parcel: Parcel, i: Int) {

                        }

                        override fun describeContents(): Int {
                            return 0
                        }

                        override fun onImagePicked(bitmap: Bitmap) {
                        }

                    })
                    val dialogFragment = DialogGetDataForMessage()
                    dialogFragment.arguments = args
                    // fragmentManager!! needs the fragment to still be attached when the button is
                    // tapped.
                    dialogFragment.show(fragmentManager!!, "dialog")
                }
            }

            // A failed load shows only a toast; the send and attach handlers are never set, so
            // those buttons stay inert for this view.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                error.printStackTrace()
                if (activity != null) Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show()
            }
        })

        return rootView
    }


    override fun onResume() {
        super.onResume()

        // Handlers go on before connect so the EVENT_CONNECT handler already exists when the
        // connection completes.
        setSocket()

        config!!.socket!!.connect()

        Log.d("conversation_id", conversation_id.toString() + " ")
    }

    override fun onPause() {
        super.onPause()
        Log.d("Chatfragment", "pause")

        // Emitted before disconnect so the event still leaves while the socket is connected.
        config!!.socket!!.emit("remove", config!!.userId)

        config!!.socket!!.disconnect()
        // off() drops every handler on the socket, which is why onResume registers them again each
        // time; without it each resume would add another "newmessage" handler and every incoming
        // message would be inserted more than once.
        config!!.socket!!.off()
    }

    /**
     * Handshake order: on connect the user id goes out as "connected", the server answers "status"
     * with a Boolean, and true makes the client join with "conversation"; "newmessage" then
     * carries JSON with sender_id and message.
     */
    private fun setSocket() {
        config!!.socket!!.on(Socket.EVENT_CONNECT, Emitter.Listener { args ->
            Log.d("connected", "connected " + conversation_id)
            config!!.socket!!.emit("connected", config!!.userId)
        })
                .on("status", Emitter.Listener { args ->
                    val status = args[0] as Boolean
                    // args[0] must be a Boolean, or the cast throws on the socket thread.
                    if (status) {
                        config!!.socket!!.emit("conversation", conversation_id, config!!.userId)
                    } else {
                        // Socket events arrive on the socket's own thread, so the toast is shown on
                        // the UI thread.
                        activity?.runOnUiThread { Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show() }
                    }
                }).on("newmessage", Emitter.Listener { args ->


            val data = args[0] as JSONObject

            // With no activity the incoming message is dropped rather than queued.
            if (activity != null) activity!!.runOnUiThread {
                // If a message arrives before the initial load has set chat, chat!! throws; the
                // general Exception catch swallows it and that message is lost.
                try {
                    Log.e("mex","user " + (data.getInt("sender_id") != config!!.userId).toString() + "  -  " + data.getInt("sender_id") + "  " + config!!.userId)
                    // Own messages are already added locally when sent
                    if (data.getInt("sender_id") != config!!.userId) {
                        // For example, {"sender_id":5,"message":"hi"} arriving while userId is 3
                        // is inserted at index 0; with userId 5 it is skipped.
                        chat!!.messages!!.add(0, Messages(data.getString("message"), data.getInt("sender_id")))
                        adapter!!.notifyDataSetChanged()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Both the block and report items are handled here, and every item, those two included, still
     * falls through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Nothing happens until chat has loaded, because the target id comes from its
            // participant.
            R.id.block -> {
                if (chat != null) {
                    val builder = AlertDialog.Builder(activity!!)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.block_this_user)
                            .setPositiveButton(R.string.yes) { dialog, which ->
                                dialog.dismiss()
                                val data = JsonObject()
                                // The block request carries only the participant's user id as
                                // target_id.
                                data.addProperty("target_id", chat!!.participants!!.user_id)
                                config!!.post(activity!!, config!!.BLOCK_USER, data.toString(),
                                        object : AsyncHttpResponseHandler() {
                                            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                                                val gson = Gson()
                                                val parser = JsonParser()
                                                // Only the success field of the reply is read.
                                                val result = gson.fromJson(parser.parse(String(responseBody)), Results::class.java)
                                                if (result.success) {

                                                } else {

                                                }
                                            }

                                            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                                                error.printStackTrace()
                                            }
                                        })
                            }
                            .setNegativeButton(R.string.no) { dialog, which -> dialog.dismiss() }
                            .create()
                    builder.show()
                }
            }
            // Like block, it needs a loaded chat; the typed problem is collected in an EditText
            // placed inside the dialog.
            R.id.report -> if (chat != null) {
                val builder = AlertDialog.Builder(activity!!)
                val input = EditText(activity)
                input.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                builder.setView(input)
                builder.setTitle(R.string.warning)
                        .setMessage(R.string.write_problem)
                        .setPositiveButton(R.string.com_facebook_send_button_text) { dialog, which ->
                            dialog.dismiss()
                            // Same check as sending: text made only of spaces posts nothing, and
                            // the dialog has already been dismissed.
                            if (input.text.toString().replace(" ", "").length > 0) {
                                val data = JsonObject()
                                data.addProperty("target_id", chat!!.participants!!.user_id)
                                // The report body holds both the target id and the text as typed.
                                data.addProperty("text", input.text.toString())
                                config!!.post(activity!!, config!!.REPORT_ABUSE, data.toString(),
                                        object : AsyncHttpResponseHandler() {
                                            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                                                val gson = Gson()
                                                val parser = JsonParser()
                                                var result = gson.fromJson(parser.parse(String(responseBody)), Results::class.java)
                                                if (result.success) {

                                                } else {

                                                }
                                            }

                                            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                                                error.printStackTrace()
                                            }
                                        })
                            }
                        }
                        .setNegativeButton(R.string.com_facebook_loginview_cancel_action) { dialog, which -> dialog.dismiss() }
                        .create()
                builder.show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Holds the only field read from block and report replies; Gson fills it by name, so a reply
     * without "success" leaves it false.
     */
    private class Results {
        internal var success: Boolean = false
    }

    companion object {

        /**
         * Key shared by newInstance when writing and onCreate when reading the conversation id.
         */
        private val ARG_PARAM1 = "param1"

        /**
         * onCreate reads the conversation id back under ARG_PARAM1.
         */
        fun newInstance(conversationId: Int): ChatFragment {
            val fragment = ChatFragment()
            val args = Bundle()
            args.putInt(ARG_PARAM1, conversationId)
            fragment.arguments = args
            return fragment
        }
    }
}
