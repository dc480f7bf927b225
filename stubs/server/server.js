// STAND-IN SERVER (tests and local runs only, not a real backend). It replaces the app's five https
// hosts: www.service.example (accounts), www.lobbyhub.example (room list and join),
// pushhost.example (push registration), updates.example (update manifest and its file) and
// www.chatroom-host.example (Socket.IO chat, moderation and WebRTC signalling). One https server
// answers for all five names, whose paths do not collide; the build maps the names to 127.0.0.1
// (jdk.net.hosts.file) and trusts the certificate that setup.sh makes.
//
// Start: sh setup.sh <dir>, then STUB_KEY=<dir>/key.pem STUB_CERT=<dir>/cert.pem
//        STUB_MAILBOX=<dir>/mailbox.json node server.js [--watch-stdin]
//   PORT          listen port on 127.0.0.1 (default 443)
//   --watch-stdin exit when stdin closes, i.e. when the parent process (a test JVM) is gone
// State lives in memory, seeded from seed.json (rooms, accounts, update manifest data).
// The mailbox file stands in for email. It is rewritten whenever a mail is "sent" and holds only
// the latest code/token per key, keys lowercased:
//   {"codes": {"<email>": "<6-digit code>"},
//    "resetTokens": {"<username>": "<token>", "<email>": "<token>"}}
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const { Server } = require('socket.io');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const mailboxFile = process.env.STUB_MAILBOX || path.join(__dirname, 'mailbox.json');
const mailbox = { codes: {}, resetTokens: {} };
const accounts = new Map(seed.accounts.map((a) => [a.username.toLowerCase(), { ...a }]));
const rooms = new Map(seed.rooms.map((r) => [r.id, r]));
const tokens = new Map(); // session token -> lowercased username
const bans = new Map(); // lowercased username -> banned until (ms; Infinity = permanent)
const locks = new Map(); // room id -> locked until (ms)
const pushRegistrations = new Map(); // deviceId -> registration
const sessions = new Map(); // lowercased username -> the one authenticated socket

const lower = (v) => String(v == null ? '' : v).trim().toLowerCase();
const tr = (world, nl, en) => (lower(world) === 'en' ? en : nl);
const isStaff = (a) => a.role === 'mod' || a.role === 'admin';
const isGhost = (a) => a.presenceMode === 'ghost';
const audienceOf = (a) => (a.age < 18 ? 'teen' : 'adult');
const fail = (message) => ({ success: false, message });
const findByEmail = (email) => [...accounts.values()].find((a) => lower(a.email) === lower(email));
const findAccount = (id) => accounts.get(lower(id)) || findByEmail(id);
const tokenOwner = (token) => accounts.get(tokens.get(String(token || '').trim()));
const writeMailbox = () => fs.writeFileSync(mailboxFile, JSON.stringify(mailbox, null, 2));

function banMessage(world, username) {
  const until = bans.get(lower(username));
  if (!until) return null;
  if (until <= Date.now()) return bans.delete(lower(username)) && null;
  if (until === Infinity) return tr(world, 'Je bent permanent verbannen.', 'You are banned permanently.');
  const when = `${new Date(until).toISOString().slice(0, 16).replace('T', ' ')} UTC`;
  return tr(world, `Je bent verbannen tot ${when}.`, `You are banned until ${when}.`);
}

const isLocked = (roomId) => (locks.get(roomId) || 0) > Date.now();

// ---- accounts (www.service.example) ----
function sendEmailCode(b) {
  const w = b.world;
  const email = lower(b.email);
  if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email)) return [400, fail(tr(w, 'Ongeldig e-mailadres.', 'Invalid email address.'))];
  if (findByEmail(email)) return [409, fail(tr(w, 'Dit e-mailadres is al in gebruik.', 'This email address is already in use.'))];
  mailbox.codes[email] = String(crypto.randomInt(100000, 1000000));
  writeMailbox();
  return [200, { success: true, message: tr(w, `Code verstuurd naar ${email}.`, `Code sent to ${email}.`) }];
}

function register(b) {
  const w = b.world;
  const username = String(b.username || '').trim();
  const email = lower(b.email);
  if (!username || !email || !b.password || !String(b.gender || '').trim() || !String(b.code || '').trim()) {
    return [400, fail(tr(w, 'Vul alle velden in.', 'Please fill in all fields.'))];
  }
  if (!/^[A-Za-z0-9_-]{3,20}$/.test(username)) {
    return [400, fail(tr(w, 'Gebruikersnaam: 3-20 letters, cijfers, _ of -.', 'Username: 3-20 letters, digits, _ or -.'))];
  }
  if (String(b.password).length < 6) return [400, fail(tr(w, 'Wachtwoord moet minstens 6 tekens hebben.', 'Password must be at least 6 characters.'))];
  const age = Number(b.age);
  if (!Number.isInteger(age) || age < 13 || age > 120) return [400, fail(tr(w, 'Leeftijd moet tussen 13 en 120 liggen.', 'Age must be between 13 and 120.'))];
  if (!mailbox.codes[email] || mailbox.codes[email] !== String(b.code).trim()) {
    return [400, fail(tr(w, 'Onjuiste verificatiecode.', 'Wrong verification code.'))];
  }
  if (accounts.has(username.toLowerCase())) return [409, fail(tr(w, 'Deze gebruikersnaam is al bezet.', 'This username is already taken.'))];
  if (findByEmail(email)) return [409, fail(tr(w, 'Dit e-mailadres is al in gebruik.', 'This email address is already in use.'))];
  delete mailbox.codes[email];
  writeMailbox();
  accounts.set(username.toLowerCase(), {
    username, password: String(b.password), email, age, gender: String(b.gender).trim(),
    newsletter: b.newsletter === true, role: 'user', world: lower(b.world) || 'nl'
  });
  return [200, { success: true, message: tr(w, 'Account aangemaakt. Je kunt nu inloggen.', 'Account created. You can log in now.') }];
}

function login(b) {
  const w = b.world;
  const a = findAccount(b.username);
  if (!a || a.password !== String(b.password || '')) {
    return [401, fail(tr(w, 'Onjuiste gebruikersnaam of wachtwoord.', 'Wrong username or password.'))];
  }
  const banned = banMessage(w, a.username);
  if (banned) return [403, fail(banned)];
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, a.username.toLowerCase());
  const presenceMode = isGhost(a) ? 'ghost' : 'visible';
  return [200, {
    success: true, message: tr(w, 'Ingelogd.', 'Logged in.'), username: a.username, age: a.age,
    role: a.role || 'user', ghost: presenceMode === 'ghost', presenceMode, audience: audienceOf(a), token
  }];
}

function requestPasswordReset(b) {
  const w = b.world;
  const a = findAccount(b.identifier);
  if (!a) return [404, fail(tr(w, 'Geen account gevonden met deze gegevens.', 'No account found with these details.'))];
  const token = crypto.randomBytes(4).toString('hex');
  mailbox.resetTokens[a.username.toLowerCase()] = token;
  mailbox.resetTokens[lower(a.email)] = token;
  writeMailbox();
  return [200, { success: true, message: tr(w, 'Resetcode verstuurd naar je e-mailadres.', 'Reset code sent to your email address.') }];
}

function resetPassword(b) {
  const w = b.world;
  const a = findAccount(b.username);
  const key = a && a.username.toLowerCase();
  if (!a || !mailbox.resetTokens[key] || mailbox.resetTokens[key] !== String(b.token || '').trim()) {
    return [400, fail(tr(w, 'Onjuiste of verlopen resetcode.', 'Wrong or expired reset code.'))];
  }
  if (String(b.newPassword || '').length < 6) return [400, fail(tr(w, 'Wachtwoord moet minstens 6 tekens hebben.', 'Password must be at least 6 characters.'))];
  a.password = String(b.newPassword);
  delete mailbox.resetTokens[key];
  delete mailbox.resetTokens[lower(a.email)];
  writeMailbox();
  return [200, { success: true, message: tr(w, 'Wachtwoord gewijzigd. Je kunt nu inloggen.', 'Password changed. You can log in now.') }];
}

// ---- rooms (www.lobbyhub.example) ----
function headerAccount(req, w) {
  const h = req.headers;
  const token = String(h.authorization || '').replace(/^Bearer\s+/i, '').trim() || h['x-auth-token'] || h['x-session-token'] || h.token;
  if (!token) return [401, fail(tr(w, 'Niet ingelogd: geen sessietoken.', 'Not logged in: no session token.'))];
  return tokenOwner(token) || [401, fail(tr(w, 'Ongeldig token. Log opnieuw in.', 'Invalid token. Please log in again.'))];
}

function listRooms(b, req, url) {
  const w = lower(url.searchParams.get('world') || req.headers['x-world']) || 'nl';
  const a = headerAccount(req, w);
  if (Array.isArray(a)) return a;
  return [200, {
    rooms: [...rooms.values()].filter((r) => lower(r.world) === w).map((r) => ({
      id: r.id, nameNl: r.nameNl, nameEn: r.nameEn, users: members(r.id).length, capacity: r.capacity
    }))
  }];
}

function joinRoomHttp(b, req) {
  const w = b.world || req.headers['x-world'];
  const a = headerAccount(req, w);
  if (Array.isArray(a)) return a;
  const room = rooms.get(String(b.roomId || '').trim());
  if (!room) return [404, fail(tr(w, 'Onbekende room.', 'Unknown room.'))];
  const banned = banMessage(w, a.username);
  if (banned) return [403, fail(banned)];
  if (isLocked(room.id) && !isStaff(a)) return [403, fail(tr(w, 'Deze room is tijdelijk op slot.', 'This room is temporarily locked.'))];
  if (members(room.id).filter((s) => s.data.user !== a).length >= room.capacity) {
    return [403, fail(tr(w, 'Deze room is vol.', 'This room is full.'))];
  }
  return [200, { success: true, message: tr(w, 'Je kunt de room in.', 'You can enter the room.'), roomId: room.id, roomName: tr(w, room.nameNl, room.nameEn) }];
}

// ---- push (pushhost.example) ----
function pushAccount(b) {
  const a = tokenOwner(b.token);
  if (a && a.username.toLowerCase() === lower(b.username)) return a;
  return [401, fail(tr(b.world, 'Ongeldig token. Log opnieuw in.', 'Invalid token. Please log in again.'))];
}

function pushRegister(b) {
  const a = pushAccount(b);
  if (Array.isArray(a)) return a;
  if (!String(b.pushToken || '').trim() || !String(b.deviceId || '').trim()) {
    return [400, fail(tr(b.world, 'pushToken en deviceId zijn verplicht.', 'pushToken and deviceId are required.'))];
  }
  pushRegistrations.set(b.deviceId, {
    username: a.username, provider: b.provider, pushToken: b.pushToken, platform: b.platform, deviceModel: b.deviceModel,
    deviceOs: b.deviceOs, appVersion: b.appVersion, appVersionCode: b.appVersionCode, world: b.world, at: Date.now()
  });
  return [200, { success: true, message: tr(b.world, 'Apparaat geregistreerd.', 'Device registered.') }];
}

function pushUnregister(b) {
  const a = pushAccount(b);
  if (Array.isArray(a)) return a;
  const reg = pushRegistrations.get(b.deviceId);
  const removed = !!reg && reg.username === a.username && pushRegistrations.delete(b.deviceId);
  return [200, { success: true, removed }];
}

// ---- updates (updates.example) ----
const u = seed.update;
const apkPath = `/mobile/android/squarechat-${u.versionCode}.apk`;
const apkBytes = Buffer.from(`stand-in apk ${u.versionName} (${u.versionCode})\n`.repeat(64));
const apkSha256 = crypto.createHash('sha256').update(apkBytes).digest('hex');

const latestManifest = (b, req) => [200, {
  appId: 'com.example.squarechatmobile', channel: 'stable', versionCode: u.versionCode, versionName: u.versionName,
  minSupportedVersionCode: u.minSupportedVersionCode, apkUrl: `https://${req.headers.host}${apkPath}`,
  publishedAt: u.publishedAt, title: u.title, message: u.message, changelog: u.changelog, mandatory: u.mandatory, sha256: apkSha256
}];

const routes = {
  'POST /send-email-code': sendEmailCode,
  'POST /register': register,
  'POST /login': login,
  'POST /request-password-reset': requestPasswordReset,
  'POST /reset-password': resetPassword,
  'GET /api/mobile/rooms': listRooms,
  'POST /api/mobile/rooms/join': joinRoomHttp,
  'POST /api/mobile/push/register': pushRegister,
  'POST /api/mobile/push/unregister': pushUnregister,
  'GET /mobile/android/latest.json': latestManifest
};

function send(res, status, body, type = 'application/json; charset=utf-8') {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': data.length });
  res.end(data);
}

function handle(req, res) {
  const url = new URL(req.url, `https://${req.headers.host || 'localhost'}`);
  if (req.method === 'GET' && url.pathname === apkPath) return send(res, 200, apkBytes, 'application/vnd.android.package-archive');
  const route = routes[`${req.method} ${url.pathname}`];
  if (!route) return send(res, 404, fail('Not found'));
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    let body;
    try {
      const text = Buffer.concat(chunks).toString('utf8');
      body = text.trim() ? JSON.parse(text) : {};
    } catch (e) {
      return send(res, 400, fail('Invalid JSON'));
    }
    try {
      const [status, reply] = route(body || {}, req, url);
      send(res, status, reply);
    } catch (e) {
      console.error(e);
      send(res, 500, fail(e.message));
    }
  });
}

const server = https.createServer({ key: fs.readFileSync(process.env.STUB_KEY), cert: fs.readFileSync(process.env.STUB_CERT) }, handle);

// ---- Socket.IO (www.chatroom-host.example) ----
const io = new Server(server);
const members = (roomId) => [...io.sockets.sockets.values()].filter((s) => s.data.user && s.data.room === roomId);
const userList = (roomId) => members(roomId).map((s) => ({
  username: s.data.user.username, role: s.data.user.role || 'user', ghost: isGhost(s.data.user), gender: s.data.user.gender || ''
}));
const videoPeers = (s) => members(s.data.room).filter((o) => o !== s && o.data.video);
const reply = (ack, value) => typeof ack === 'function' && ack(value);

function findRoom(value, world) {
  const v = String(value || '').trim();
  return rooms.get(v) || [...rooms.values()].find((r) => lower(r.world) === world && (r.nameNl === v || r.nameEn === v));
}

function broadcastUsers(roomId) {
  const users = userList(roomId);
  members(roomId).forEach((s) => s.emit('online users', { room: roomId, users }));
}

function leaveVideo(s) {
  if (!s.data.video) return;
  s.data.video = s.data.ready = false;
  const name = s.data.user.username;
  videoPeers(s).forEach((o) => o.emit('webrtc-peer-left', { from: name, username: name, room: s.data.room }));
}

function leaveRoom(s) {
  const roomId = s.data.room;
  if (!roomId || !s.data.user) return;
  leaveVideo(s);
  s.data.room = null;
  broadcastUsers(roomId);
}

function dropUser(s) {
  leaveRoom(s);
  const a = s.data.user;
  if (a && sessions.get(a.username.toLowerCase()) === s) sessions.delete(a.username.toLowerCase());
  s.data.user = null;
}

io.on('connection', (socket) => {
  const st = socket.data;
  st.world = lower(socket.handshake.query.world) === 'en' ? 'en' : 'nl';
  const t = (nl, en) => tr(st.world, nl, en);

  function authenticate(p) {
    const a = tokenOwner(p && p.token);
    if (!a || a.username.toLowerCase() !== lower(p.username)) {
      return { ok: false, message: t('Ongeldig token. Log opnieuw in.', 'Invalid token. Please log in again.') };
    }
    const banned = banMessage(st.world, a.username);
    if (banned) return { ok: false, message: banned };
    const old = sessions.get(a.username.toLowerCase());
    if (old && old !== socket) {
      old.emit('session-replaced', { message: tr(old.data.world, 'Sessie vervangen: dit account is nu actief op een ander apparaat.', 'Session replaced: this account is now active on another device.') });
      dropUser(old);
    }
    if (st.user && st.user !== a) dropUser(socket);
    sessions.set(a.username.toLowerCase(), socket);
    st.user = a;
    return { ok: true, username: a.username, role: a.role || 'user', audience: audienceOf(a), world: st.world };
  }

  socket.on('auth', (p, ack) => reply(ack, authenticate(p)));

  socket.on('get-room-sizes', (p, ack) => {
    p = p || {};
    if (!st.user && !tokenOwner(p.token)) return reply(ack, { ok: false, message: t('Niet ingelogd.', 'Not logged in.'), sizes: {} });
    const sizes = {};
    let maxPerRoom = 0;
    (Array.isArray(p.rooms) ? p.rooms : []).forEach((name) => {
      const r = findRoom(name, st.world);
      if (!r) return;
      sizes[name] = members(r.id).length;
      maxPerRoom = Math.max(maxPerRoom, r.capacity);
    });
    reply(ack, maxPerRoom ? { ok: true, sizes, maxPerRoom } : { ok: true, sizes });
  });

  socket.on('join room', (p) => {
    p = p || {};
    if (!st.user) {
      const result = authenticate(p);
      if (!result.ok) return socket.emit('room-denied', { room: p.room, reason: result.message });
    }
    const room = findRoom(p.room || p.roomName, st.world);
    if (!room) return socket.emit('room-denied', { room: p.room, reason: t('Onbekende room.', 'Unknown room.') });
    const roomName = t(room.nameNl, room.nameEn);
    if (isLocked(room.id) && !isStaff(st.user)) return socket.emit('room-locked', { room: roomName, until: locks.get(room.id) });
    if (members(room.id).filter((s) => s !== socket).length >= room.capacity) {
      return socket.emit('room-full', { room: roomName, max: room.capacity });
    }
    if (st.room && st.room !== room.id) leaveRoom(socket);
    st.room = room.id;
    socket.emit('joined-room', { room: room.id, world: lower(room.world), audience: audienceOf(st.user), users: userList(room.id) });
    broadcastUsers(room.id);
  });

  socket.on('chat message', (raw, ack) => {
    const a = st.user;
    if (!a || !st.room) return reply(ack, { ok: false, message: t('Je zit niet in een room.', 'You are not in a room.') });
    if (isGhost(a)) return reply(ack, { ok: false, message: t('Ghost-modus kan niet chatten.', 'Ghost mode cannot chat.') });
    const text = String((raw && typeof raw === 'object' ? raw.text || raw.message : raw) || '').trim();
    if (!text) return reply(ack, { ok: false, message: t('Leeg bericht.', 'Empty message.') });
    if (/^\/pm(\s|$)/i.test(text)) {
      const m = /^\/pm\s+(\S+)\s+([\s\S]+)$/i.exec(text);
      if (!m) return reply(ack, { ok: false, message: t('Gebruik: /pm <naam> <tekst>', 'Usage: /pm <name> <text>') });
      const target = members(st.room).find((s) => lower(s.data.user.username) === lower(m[1]));
      if (!target) return reply(ack, { ok: false, message: t(`${m[1]} is niet in deze room.`, `${m[1]} is not in this room.`) });
      const pm = { from: a.username, to: target.data.user.username, text: m[2].trim(), ts: Date.now(), isPrivate: true, type: 'pm', room: st.room };
      new Set([target, socket]).forEach((s) => s.emit('chat message', pm));
      return reply(ack, { ok: true });
    }
    const msg = { from: a.username, text, ts: Date.now(), room: st.room };
    members(st.room).forEach((s) => s.emit('chat message', msg));
    reply(ack, { ok: true });
  });

  socket.on('mod-kick-user', (p) => {
    p = p || {};
    if (!st.user || !isStaff(st.user)) return socket.emit('system-message', t('Alleen moderators mogen iemand uit de room zetten.', 'Only moderators can kick.'));
    const room = findRoom(p.room, st.world);
    const targets = room ? members(room.id).filter((s) => lower(s.data.user.username) === lower(p.targetUsername)) : [];
    if (!targets.length) return socket.emit('system-message', t(`${p.targetUsername} is niet in deze room.`, `${p.targetUsername} is not in this room.`));
    const extra = String(p.reason || '').trim();
    targets.forEach((s) => {
      s.emit('kicked', { room: room.id, reason: tr(s.data.world, 'Je bent uit de room gezet', 'You were kicked from the room') + (extra ? `: ${extra}` : '.') });
      leaveRoom(s);
    });
    const name = targets[0].data.user.username;
    members(room.id).forEach((s) => s.emit('system-message', tr(s.data.world, `${name} is uit de room gezet.`, `${name} was kicked from the room.`)));
  });

  socket.on('mod-ban-user', (p, ack) => {
    p = p || {};
    if (!st.user || !isStaff(st.user)) return reply(ack, { ok: false, message: t('Alleen moderators mogen iemand verbannen.', 'Only moderators can ban.') });
    const target = accounts.get(lower(p.targetUsername));
    if (!target) return reply(ack, { ok: false, message: t('Onbekende gebruiker.', 'Unknown user.') });
    if (target === st.user) return reply(ack, { ok: false, message: t('Je kunt jezelf niet verbannen.', 'You cannot ban yourself.') });
    const minutes = Math.max(0, Math.floor(Number(p.minutes) || 0));
    bans.set(target.username.toLowerCase(), minutes > 0 ? Date.now() + minutes * 60000 : Infinity);
    const s = sessions.get(target.username.toLowerCase());
    if (s) {
      const extra = String(p.reason || '').trim();
      s.emit('banned', { room: p.room, minutes, reason: banMessage(s.data.world, target.username) + (extra ? ` (${extra})` : '') });
      dropUser(s);
    }
    reply(ack, { ok: true, minutes });
  });

  socket.on('mod-room-purge-lock', (p, ack) => {
    if (!st.user || !isStaff(st.user)) return reply(ack, { ok: false, message: t('Alleen moderators mogen een room sluiten.', 'Only moderators can close a room.') });
    const room = findRoom(p && p.room, st.world);
    if (!room) return reply(ack, { ok: false, message: t('Onbekende room.', 'Unknown room.') });
    locks.set(room.id, Date.now() + (seed.lockMinutes || 10) * 60000);
    members(room.id).filter((s) => s !== socket).forEach((s) => {
      s.emit('room-closed', { room: room.id, message: tr(s.data.world, 'Room is tijdelijk gesloten door een moderator.', 'The room was temporarily closed by a moderator.') });
      leaveRoom(s);
    });
    reply(ack, { ok: true, lockedUntil: locks.get(room.id) });
  });

  socket.on('join-video-room', (p) => {
    if (!st.user || !st.room) return socket.emit('video-room-denied', { reason: t('Je zit niet in een room.', 'You are not in a room.') });
    const room = p && p.room ? findRoom(p.room, st.world) : null;
    if (p && p.room && (!room || room.id !== st.room)) return socket.emit('video-room-denied', { reason: t('Je zit niet in die room.', 'You are not in that room.') });
    if (st.video) return;
    st.video = true;
    const name = st.user.username;
    const others = videoPeers(socket);
    socket.emit('webrtc-users-in-room', { room: st.room, users: others.map((o) => ({ username: o.data.user.username, shouldCreateOffer: false })) });
    others.forEach((o) => o.emit('webrtc-peer-joined', { username: name, room: st.room, shouldCreateOffer: false }));
  });

  // The first ready of a video session asks the peers already in video to send their offers.
  socket.on('webrtc-ready', () => {
    if (!st.user || !st.video || st.ready) return;
    st.ready = true;
    const name = st.user.username;
    videoPeers(socket).forEach((o) => o.emit('webrtc-peer-ready', { from: name, username: name, room: st.room, shouldCreateOffer: true }));
  });

  ['webrtc-offer', 'webrtc-answer', 'webrtc-ice-candidate'].forEach((event) => socket.on(event, (p) => {
    if (!st.user || !st.room || !p) return;
    const to = lower(p.targetUsername || p.to);
    members(st.room).filter((s) => s !== socket && lower(s.data.user.username) === to)
      .forEach((s) => s.emit(event, { ...p, from: st.user.username, to: s.data.user.username }));
  }));

  socket.on('webrtc-peer-left', () => st.user && leaveVideo(socket));
  socket.on('leave-video-room', () => st.user && leaveVideo(socket));
  socket.on('leave room', () => leaveRoom(socket));
  socket.on('disconnect', () => dropUser(socket));
});

writeMailbox();
server.on('error', (e) => {
  console.error(`stub server: ${e.message}`);
  process.exit(1);
});
server.listen(Number(process.env.PORT) || 443, '127.0.0.1', () => console.log(`stub server listening on ${server.address().port}`));
if (process.argv.includes('--watch-stdin')) {
  process.stdin.on('end', () => process.exit(0));
  process.stdin.resume();
}
