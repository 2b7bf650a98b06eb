// Stand-in for the app's chat server, which is not on this machine: an in-memory server that does the
// work of every endpoint in Config (JSON over HTTP) and of the socket.io events ChatFragment uses,
// both on one host and port. Errors are answered with a JSON body too.
package host

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.listener.MultiTypeEventListener
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import java.io.ByteArrayInputStream
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** An answer with its HTTP status; every error carries a JSON body. */
class Reply(val status: Int, val body: Any) {
    companion object {
        fun ok(body: Any) = Reply(200, body)
        fun error(status: Int, message: String) = Reply(status, mapOf("error" to message))
    }
}

class ChatServer(
    /** Bytes of a stored image by its key, for the size of photo messages. */
    private val storedImage: (String) -> ByteArray? = { null }
) {
    class User(val id: Int, var email: String, var pwd: String, var name: String, var surname: String,
               var nickname: String, var gender: String, var birthday: String, var countryCode: String,
               var type: Int) {
        var token = "t" + UUID.randomUUID().toString().replace("-", "")
        /** The stored photo's path: empty or null when the user has none. */
        var image: String? = ""
        var facebookId = ""
        var googleId = ""
        var twitterId = ""
        var latitude: Double? = null
        var longitude: Double? = null
        var lastActive = System.currentTimeMillis()
        var pushToken: String? = null
        /** Bought filter types: 2 age, 3 country, 4 gender, 5 distance, 6 recently active, 7 no ads. */
        val filters = mutableSetOf<Int>()
        val fullName get() = "$name $surname".trim()
    }

    class Message(val id: Int, val conversationId: Int, val senderId: Int, val text: String,
                  val image: String?, val date: String, val width: Int, val height: Int)

    class Conversation(val id: Int, val users: List<Int>) {
        val messages = mutableListOf<Message>()
        val readBy = mutableSetOf<Int>()
    }

    class Friendship(val id: Int, val from: Int, val to: Int, var accepted: Boolean, var date: String)
    class Block(val id: Int, val by: Int, val target: Int)
    class Report(val by: Int, val target: Int, val text: String)

    val users = mutableListOf<User>()
    val conversations = mutableListOf<Conversation>()
    val friendships = mutableListOf<Friendship>()
    val blocks = mutableListOf<Block>()
    val reports = mutableListOf<Report>()
    val bannedDevices = mutableSetOf<String>()
    val pushTokens = mutableMapOf<String, String>()
    val countries = listOf(
        Country(1, "DE", "Germany", "DEU"), Country(2, "ES", "Spain", "ESP"), Country(3, "FR", "France", "FRA"),
        Country(4, "GB", "United Kingdom", "GBR"), Country(5, "IT", "Italy", "ITA"), Country(6, "US", "United States", "USA"))
    /** While true, every REST request is dropped unanswered, as by a server that can't be reached. */
    @Volatile var down = false
    /** How many requests were dropped. */
    val dropped = AtomicInteger()
    /** While set, every REST request waits for it to open before it is answered: answers that come late. */
    @Volatile var gate: CountDownLatch? = null
    private var nextId = 1
    private val sockets = mutableMapOf<Int, MutableSet<SocketIOClient>>()
    private val gson = Gson()
    private var io: SocketIOServer? = null
    var url = ""
        private set

    class Country(val id: Int, val code: String, val name: String, val ios3: String)

    fun start(): ChatServer {
        val port = ServerSocket(0).use { it.localPort }
        val config = Configuration()
        config.hostname = "127.0.0.1"
        config.port = port
        config.isAllowCustomRequests = true
        config.isHttpCompression = false
        val server = SocketIOServer(config)
        val rest = RestHandler()
        server.setPipelineFactory(object : SocketIOChannelInitializer() {
            override fun initChannel(ch: Channel) {
                super.initChannel(ch)
                ch.pipeline().addBefore(WRONG_URL_HANDLER, "rest", rest)
            }
        })
        server.addEventListener("connected", Int::class.javaObjectType) { client, userId, _ -> connected(client, userId) }
        server.addMultiTypeEventListener("conversation", MultiTypeEventListener { client, args, _ ->
            synchronized(this) { client.joinRoom(room(args.get<Int>(0))) }
        }, Int::class.javaObjectType, Int::class.javaObjectType)
        server.addEventListener("remove", Int::class.javaObjectType) { client, userId, _ ->
            synchronized(this) { sockets[userId]?.remove(client) }
        }
        server.start()
        io = server
        url = "http://127.0.0.1:$port"
        return this
    }

    fun stop() {
        gate?.countDown()
        io?.stop()
    }

    private fun room(conversationId: Int) = "conversation/$conversationId"

    /** How many sockets have joined the conversation's room. */
    fun inRoom(conversationId: Int) = io?.getRoomOperations(room(conversationId))?.clients?.size ?: 0

    @Synchronized
    private fun connected(client: SocketIOClient, userId: Int) {
        val known = users.any { it.id == userId }
        if (known) sockets.getOrPut(userId) { mutableSetOf() }.add(client)
        client.sendEvent("status", known)
    }

    @ChannelHandler.Sharable
    private inner class RestHandler : SimpleChannelInboundHandler<FullHttpRequest>() {
        override fun channelRead0(ctx: ChannelHandlerContext, request: FullHttpRequest) {
            if (down) {
                dropped.incrementAndGet()
                ctx.close()
                return
            }
            gate?.await()
            val reply = try {
                handle(request.method().name(), request.uri(), request.headers().get(HttpHeaderNames.AUTHORIZATION),
                    request.content().toString(Charsets.UTF_8))
            } catch (e: Exception) {
                e.printStackTrace()
                Reply.error(400, e.toString())
            }
            val bytes = gson.toJson(reply.body).toByteArray()
            val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(reply.status),
                Unpooled.wrappedBuffer(bytes))
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json")
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, bytes.size)
            response.headers().set(HttpHeaderNames.CONNECTION, "close")
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
        }
    }

    /** One request: method, path, the Authorization header ("token ...") and the JSON body. */
    @Synchronized
    fun handle(method: String, path: String, authorization: String?, body: String): Reply {
        val json = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        val parts = path.substringBefore('?').trim('/').split('/')
        when ("$method /${parts[0]}") {
            "POST /login" -> return login(users.find { it.type > 0 && it.email == json.str("email") && it.pwd == json.str("pwd") }, json)
            "POST /facebookLogin" -> return login(users.find { it.facebookId == json.str("id") }, json)
            "POST /googleLogin" -> return login(users.find { it.googleId == json.str("id") }, json)
            "POST /twitterLogin" -> return login(users.find { it.twitterId == json.str("id") }, json)
            "POST /registration" -> return register(json)
            "POST /temporary" -> {
                val guest = newUser("", "", "Guest", "", "", "", "", "", 0)
                guest.nickname = "guest${guest.id}"
                return Reply.ok(loginResult(guest))
            }
            "GET /country" -> return Reply.ok(countries)
            "POST /pushToken" -> {
                pushTokens[json.str("deviceid")] = json.str("pushtoken")
                user(authorization)?.pushToken = json.str("pushtoken")
                return success(true)
            }
        }
        val me = user(authorization) ?: return Reply.error(401, "unknown token")
        me.lastActive = System.currentTimeMillis()
        val id = parts.getOrNull(1)?.toIntOrNull()
        return when ("$method /${parts[0]}") {
            "GET /take" -> Reply.ok(mapOf("token" to me.token, "user_image" to me.image, "user_name" to me.fullName,
                "type" to me.type, "userid" to me.id))
            "POST /position" -> {
                me.latitude = json.get("latitude").asDouble
                me.longitude = json.get("longitude").asDouble
                success(true)
            }
            "POST /image" -> {
                me.image = json.str("image")
                success(true)
            }
            "GET /info_conversations" -> infoConversations(me, id!!, parts[2].toInt())
            "POST /new_chat" -> newChat(me, json)
            "GET /messages" -> messages(me, id!!, parts[2].toInt(), parts[3].toInt())
            "POST /messages" -> sendMessage(me, json)
            "GET /conversationUser" -> Reply.ok(mapOf("conversation_id" to conversationWith(me.id, id!!).id))
            "GET /profile" -> profile(me, id!!)
            "POST /search" -> search(me, json.str("text").lowercase())
            "GET /friend" -> Reply.ok(mapOf(
                "friends" to friendships.filter { it.accepted && me.id in listOf(it.from, it.to) }.map { friendDetails(it, me) },
                "to_accept" to friendships.filter { !it.accepted && it.to == me.id }.map { friendDetails(it, me) }))
            "POST /friend" -> {
                val target = json.get("target_id").asInt
                if (relation(me.id, target) == null) friendships.add(Friendship(nextId++, me.id, target, false, now()))
                success(true)
            }
            "DELETE /friend" -> success(friendships.remove(relation(me.id, json.get("target_id").asInt)))
            "POST /acceptFriendship" -> {
                val request = friendships.find { it.id == json.get("id").asInt && it.to == me.id }
                    ?: return Reply.error(404, "no such request")
                request.accepted = true
                request.date = now()
                success(true)
            }
            "POST /blockUser" -> {
                blocks.add(Block(nextId++, me.id, json.get("target_id").asInt))
                success(true)
            }
            "DELETE /blockUser" -> success(blocks.removeIf { it.by == me.id && it.target == json.get("target_id").asInt })
            "GET /blocked" -> Reply.ok(blocks.filter { it.by == me.id }.map {
                val u = userById(it.target)!!
                mapOf("id" to it.id, "user_id" to u.id, "user_fullname" to u.fullName, "user_nickname" to u.nickname,
                    "user_image" to u.image, "country_name" to countryName(u))
            })
            "POST /reportAbuse" -> {
                reports.add(Report(me.id, json.get("target_id").asInt, json.str("text")))
                success(true)
            }
            "POST /social" -> social(me, json)
            "GET /my_filter" -> Reply.ok(myFilters(me))
            "POST /boughtFilter" -> {
                val type = json.get("type").asInt
                if (type == 1) me.filters.addAll(2..6) else me.filters.add(type)
                success(true)
            }
            else -> Reply.error(404, "no endpoint $method $path")
        }
    }

    private fun JsonObject.str(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun success(done: Boolean) = Reply.ok(mapOf("success" to done))

    private fun user(authorization: String?) =
        authorization?.removePrefix("token ")?.let { token -> users.find { it.token == token } }

    fun userById(id: Int) = users.find { it.id == id }

    private fun countryName(u: User) = countries.find { it.code == u.countryCode }?.name ?: ""

    private fun now(): String = format(Date())

    private fun format(date: Date): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    fun newUser(email: String, pwd: String, name: String, surname: String, nickname: String, gender: String,
                birthday: String, countryCode: String, type: Int): User {
        val user = User(nextId++, email, pwd, name, surname, nickname, gender, birthday, countryCode, type)
        users.add(user)
        return user
    }

    private fun loginResult(u: User) = mapOf("token" to u.token, "type" to u.type, "userid" to u.id,
        "user_name" to u.fullName, "user_image" to u.image, "name" to u.name)

    private fun login(u: User?, json: JsonObject): Reply {
        if (json.str("device_id") in bannedDevices) return Reply.error(666, "device banned")
        if (u == null || (json.has("id") && json.str("id").isEmpty())) return Reply.error(404, "account not found")
        return Reply.ok(loginResult(u))
    }

    private fun register(json: JsonObject): Reply {
        if (json.str("device_id") in bannedDevices) return Reply.error(666, "device banned")
        if (users.any { it.email.isNotEmpty() && it.email == json.str("email") }) return Reply.error(409, "user already exists")
        val u = newUser(json.str("email"), json.str("pass"), json.str("name"), json.str("surname"), json.str("nickname"),
            json.str("gender"), json.str("birthday"), json.str("country_code"), json.get("type_account").asInt)
        u.image = json.str("image")
        u.facebookId = json.str("facebook_id")
        u.googleId = json.str("google_id")
        u.twitterId = json.str("twitter_id")
        u.pushToken = json.str("regid")
        return Reply.ok(loginResult(u))
    }

    private fun myFilters(u: User) = mapOf("user_id" to u.id, "filter_age" to flag(u, 2), "filter_country" to flag(u, 3),
        "filter_gender" to flag(u, 4), "filter_distance" to flag(u, 5), "filter_recently_active" to flag(u, 6),
        "filter_friendship_common" to 0)

    private fun flag(u: User, type: Int) = if (type in u.filters) 1 else 0

    private fun infoConversations(me: User, offset: Int, length: Int): Reply {
        val mine = conversations.filter { me.id in it.users }
            .sortedByDescending { c -> c.messages.lastOrNull()?.date ?: "" }
        val info = mapOf("FILTER_AGE" to flag(me, 2), "FILTER_COUNTRY" to flag(me, 3), "FILTER_GENDER" to flag(me, 4),
            "FILTER_DISTANCE" to flag(me, 5), "FILTER_RECENTLY_ACTIVE" to flag(me, 6), "FILTER_FRIENDSHIP_COMMON" to 0,
            "USER_GENDER" to me.gender.ifEmpty { " " }, "USER_ID" to me.id, "USER_COUNTRY_CODE" to me.countryCode)
        val page = mine.drop(offset).take(length).map { c ->
            val other = userById(c.users.first { it != me.id })!!
            val last = c.messages.lastOrNull()
            val sender = last?.let { userById(it.senderId) }
            mapOf("conversation_id" to c.id, "sender_id" to (last?.senderId ?: 0), "text" to (last?.text ?: ""),
                "image" to last?.image, "date" to (last?.date ?: ""), "user_name" to (sender?.name ?: ""),
                "user_surname" to (sender?.surname ?: ""), "user_image" to (sender?.image ?: ""),
                "mex_read" to if (last != null && last.senderId != me.id && me.id !in c.readBy) 1 else 0,
                "target_user" to mapOf("conversation_id" to c.id, "user_name" to other.name, "user_surname" to other.surname,
                    "user_nickname" to other.nickname, "user_birthday" to other.birthday, "user_image" to other.image,
                    "user_type" to other.type.toString()))
        }
        return Reply.ok(mapOf("total" to mine.size, "info" to info, "conversations" to page))
    }

    private fun blocked(a: Int, b: Int) = blocks.any { (it.by == a && it.target == b) || (it.by == b && it.target == a) }

    private fun age(u: User): Int? {
        val born = u.birthday.take(10).split('-').mapNotNull { it.toIntOrNull() }
        if (born.size < 3) return null
        val today = java.time.LocalDate.now()
        return java.time.Period.between(java.time.LocalDate.of(born[0], born[1], born[2]), today).years
    }

    private fun km(a: User, b: User): Double? {
        val (lat1, lon1, lat2, lon2) = listOf(a.latitude, a.longitude, b.latitude, b.longitude)
            .map { Math.toRadians(it ?: return null) }
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lon2 - lon1) / 2).pow(2)
        return 2 * 6371 * asin(sqrt(h))
    }

    /** Pairs the user with a stranger who matches the filters the user has bought. */
    private fun newChat(me: User, json: JsonObject): Reply {
        val candidates = users.filter { u ->
            u.id != me.id && !blocked(me.id, u.id) &&
                (4 !in me.filters || json.str("gender") !in listOf("M", "F") || u.gender == json.str("gender")) &&
                (2 !in me.filters || age(u)?.let { it in json.get("age_min").asInt..json.get("age_max").asInt } == true) &&
                (3 !in me.filters || json.str("country").isEmpty() || u.countryCode == json.str("country")) &&
                (5 !in me.filters || km(me, u)?.let { it <= json.get("distance").asDouble } ?: true) &&
                (6 !in me.filters || !json.get("active").asBoolean ||
                    System.currentTimeMillis() - u.lastActive < 24 * 3600 * 1000L)
        }
        val target = candidates.randomOrNull() ?: return Reply.error(404, "no one matches")
        return Reply.ok(mapOf("conversation_id" to conversationWith(me.id, target.id).id, "target" to mapOf(
            "user_id" to target.id, "user_name" to target.name, "user_surname" to target.surname,
            "user_nickname" to target.nickname, "user_gender" to target.gender.ifEmpty { " " },
            "user_birthday" to target.birthday, "user_email" to target.email, "user_nation" to target.countryCode,
            "user_latitude" to (target.latitude ?: 0.0), "user_longitude" to (target.longitude ?: 0.0),
            "user_image" to target.image)))
    }

    fun conversationWith(a: Int, b: Int): Conversation =
        conversations.find { it.users.toSet() == setOf(a, b) }
            ?: Conversation(nextId++, listOf(a, b)).also { conversations.add(it) }

    private fun messageJson(m: Message) = mapOf("id" to m.id, "sender_id" to m.senderId, "coversation_id" to m.conversationId,
        "text" to m.text, "date" to m.date, "image" to m.image, "image_width" to m.width, "image_height" to m.height)

    private fun messages(me: User, conversationId: Int, offset: Int, length: Int): Reply {
        val c = conversations.find { it.id == conversationId && me.id in it.users } ?: return Reply.error(404, "no conversation")
        c.readBy.add(me.id)
        val other = userById(c.users.first { it != me.id })!!
        return Reply.ok(mapOf("total_messages" to c.messages.size,
            "participants" to mapOf("conversation_id" to c.id, "user_id" to other.id, "user_name" to other.name,
                "user_surname" to other.surname, "user_nickname" to other.nickname, "user_image" to other.image),
            "messages" to c.messages.reversed().drop(offset).take(length).map { messageJson(it) }))
    }

    /** Stores the message and sends it to the other sockets in the conversation's room. */
    fun sendMessage(me: User, json: JsonObject): Reply {
        val c = conversations.find { it.id == json.get("conversation_id").asInt && me.id in it.users }
            ?: return Reply.error(404, "no conversation")
        if (c.users.any { blocked(me.id, it) }) return Reply.error(403, "blocked")
        val image = json.str("image").ifEmpty { null }
        val size = image?.let { storedImage("media/others/$it") }?.let { ImageIO.read(ByteArrayInputStream(it)) }
        val m = Message(nextId++, c.id, me.id, json.str("text"), image, now(), size?.width ?: 0, size?.height ?: 0)
        c.messages.add(m)
        c.readBy.clear()
        c.readBy.add(me.id)
        val event = mapOf("sender_id" to me.id, "message" to m.text, "conversation_id" to c.id)
        val mySockets = sockets[me.id] ?: emptySet()
        io?.getRoomOperations(room(c.id))?.clients?.filter { it !in mySockets }?.forEach { it.sendEvent("newmessage", event) }
        return Reply.ok(messageJson(m))
    }

    private fun relation(a: Int, b: Int) = friendships.find { setOf(it.from, it.to) == setOf(a, b) }

    private fun friendDetails(f: Friendship, me: User): Map<String, Any?> {
        val u = userById(if (f.from == me.id) f.to else f.from)!!
        return mapOf("id" to f.id, "user_id" to u.id, "user_image" to u.image, "user_nickname" to u.nickname,
            "user_fullname" to u.fullName, "date_friendship" to f.date, "country_name" to countryName(u))
    }

    private fun profile(me: User, id: Int): Reply {
        val u = userById(id) ?: return Reply.error(404, "no such user")
        return Reply.ok(mapOf("user_id" to u.id, "user_gender" to u.gender, "user_fullname" to u.fullName,
            "user_birthday" to if (u.birthday.isEmpty()) null else u.birthday.take(10) + "T00:00:00",
            "user_country" to countryName(u), "facebook_id" to u.facebookId, "twitter_id" to u.twitterId,
            "google_id" to u.googleId, "user_image" to u.image, "friends" to (relation(me.id, u.id) != null)))
    }

    private fun search(me: User, text: String): Reply {
        val found = users.filter { u ->
            u.id != me.id && u.type > 0 && !blocked(me.id, u.id) && text.isNotEmpty() &&
                listOf(u.name, u.surname, u.nickname, u.fullName).any { it.lowercase().contains(text) }
        }
        return Reply.ok(mapOf("total" to found.size, "data" to found.map { u ->
            mapOf("user_id" to u.id, "user_fullname" to u.fullName, "user_nickname" to u.nickname, "user_gender" to u.gender,
                "user_image" to u.image, "country_name" to countryName(u), "friends" to (relation(me.id, u.id) != null))
        }))
    }

    /** Connects a Facebook or Google account, unless another user already holds it. */
    private fun social(me: User, json: JsonObject): Reply {
        val facebook = json.str("facebook_id")
        val google = json.str("google_id")
        if (users.any { it !== me && ((facebook.isNotEmpty() && it.facebookId == facebook) ||
                    (google.isNotEmpty() && it.googleId == google)) }) return success(false)
        if (facebook.isNotEmpty()) me.facebookId = facebook
        if (google.isNotEmpty()) me.googleId = google
        me.type = 2
        return success(true)
    }
}
