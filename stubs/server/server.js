// Stand-in for the app's backend server (REST + socket.io): plain replacement used in place of the
// real service. State is kept in memory only. Membership is always answered as unpaid: orders can be
// created, but none is ever paid. Start: node stubs/server/server.js (PORT env, default 8321).
'use strict';

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = parseInt(process.env.PORT || '8321', 10);
const HOST = '127.0.0.1';

const devices = new Map();   // deviceId -> {online, model, batteryLevel, ipAddress, code, config, stream, talk}
const clients = new Map();   // clientId -> {accountName, referralCode, referralCreatedAt, referredBy, tokens}
const bindings = new Map();  // clientId -> Map(deviceId -> remark)
const alarms = [];           // {id, deviceId, eventType, eventData, createdAt, ts}
const orders = new Map();    // orderId -> order
const referralCodes = new Map(); // referral code -> clientId
let seq = 0;

const FEATURES = ['实时预览', '双向对讲', '哭声检测', '告警推送'];
const PLANS = [
    { type: 'lifetime', name: '永久会员', price: 198, duration: 'lifetime', deviceLimit: 5, features: FEATURES },
    { type: 'monthly', name: '月度会员', price: 15, duration: '1m', deviceLimit: 3, features: FEATURES },
    { type: 'yearly', name: '年度会员', price: 98, duration: '1y', deviceLimit: 5, features: FEATURES },
];
const TRIAL = { duration: '7d', deviceLimit: 1, features: FEATURES.slice(0, 2) };
const RESOLUTIONS = { sd: [720, 480], hd: [1280, 720], fhd: [1920, 1080] };
const PAGES = {
    member_agreement: '会员服务协议',
    permissions: '应用权限说明',
    data_collection: '信息收集清单',
    privacy: '隐私政策',
};

const server = http.createServer(handle);
const io = new Server(server, { allowEIO3: true });

// ---- helpers ----
const fail = (error) => ({ success: false, error });
const now = () => new Date().toISOString();
const client = (c) => {
    if (!clients.has(c)) clients.set(c, { accountName: null, tokens: new Map() });
    return clients.get(c);
};
const boundMap = (c) => bindings.get(c) || new Map();
const isBound = (c, d) => boundMap(c).has(d);
const boundClients = (d) => [...bindings].filter(([, m]) => m.has(d)).map(([c]) => c);
const toClients = (d, event, data) => boundClients(d).forEach((c) => io.to('c:' + c).emit(event, data));
const connected = (d) => (io.sockets.adapter.rooms.get('d:' + d) || new Set()).size > 0;
const membership = (c) => ({
    valid: false, endDate: null, type: null, remainingDays: 0,
    deviceCount: boundMap(c).size, deviceLimit: 0,
});
const resolutionOf = (w, h) =>
    Object.keys(RESOLUTIONS).find((k) => RESOLUTIONS[k][0] === w && RESOLUTIONS[k][1] === h) || 'sd';
// Media address on this machine: the camera pushes to (stream) / plays (talk) the same url the phone plays / pushes.
const mediaUrl = (kind, d) => `rtmp://${HOST}/${kind}/${encodeURIComponent(d)}_${++seq}`;

function relay(d, cmd, subcmd, payload, from) {
    io.to('d:' + d).emit('control_command', { cmd, subcmd, payload, from });
}

function setOnline(d, online) {
    const dev = devices.get(d);
    if (!dev || dev.online === online) return;
    dev.online = online;
    if (!online) { dev.stream = null; dev.talk = null; }
    toClients(d, 'device_status_change', { deviceId: d, status: online ? 'online' : 'offline' });
}

// Checks a phone's command to a camera: ids given, bound, camera's socket connected.
function guard(b) {
    if (!b.clientId || !b.deviceId) return '参数缺失';
    if (!isBound(b.clientId, b.deviceId)) return '未绑定该设备';
    if (!connected(b.deviceId)) return '设备不在线';
    return null;
}

function alarmPage(c, d, q, range) {
    if (!isBound(c, d)) return { error: '未绑定该设备' };
    const num = (v, def) => (v == null || v === '' ? def : /^\d+$/.test(v) ? Number(v) : NaN);
    const limit = num(q.get('limit'), 20), offset = num(q.get('offset'), 0);
    const start = range ? num(q.get('startTime'), 0) : 0;
    const end = range ? num(q.get('endTime'), Infinity) : Infinity;
    if ([limit, offset, start, end].some(Number.isNaN)) return { error: '参数错误' };
    const list = alarms.filter((a) => a.deviceId === d && a.ts >= start && a.ts <= end)
        .sort((a, b) => b.ts - a.ts || b.id - a.id);
    return {
        total: list.length,
        alarms: list.slice(offset, offset + limit)
            .map(({ id, eventType, eventData, createdAt }) => ({ id, eventType, eventData, createdAt })),
    };
}

// ---- REST routes: [method, path pattern (":x" = one segment), handler(params, body, query)] ----
const routes = [];
const route = (method, pattern, fn) => routes.push(
    [method, new RegExp('^' + pattern.replace(/:\w+/g, '([^/]+)') + '$'), fn]);

// Camera side
route('POST', '/device/login', (p, b) => {
    if (!b.deviceId) return fail('缺少设备ID');
    if (!devices.has(b.deviceId)) {
        devices.set(b.deviceId, { online: false, model: 'unknown', batteryLevel: 0, ipAddress: 'unknown', config: {} });
    }
    setOnline(b.deviceId, true);
    return { success: true };
});
route('POST', '/device/logout', (p, b) => {
    if (!devices.has(b.deviceId)) return fail('设备不存在');
    setOnline(b.deviceId, false);
    return { success: true };
});
route('POST', '/device/heartbeat', (p, b) => {
    const dev = devices.get(b.deviceId);
    if (!dev) return fail('设备不存在');
    if (b.model != null) dev.model = String(b.model);
    if (Number.isFinite(Number(b.batteryLevel))) dev.batteryLevel = Number(b.batteryLevel);
    if (b.ipAddress != null) dev.ipAddress = String(b.ipAddress);
    dev.lastHeartbeat = Date.now();
    setOnline(b.deviceId, true);
    return { success: true };
});
route('POST', '/device/binding-url', (p, b) => {
    const dev = devices.get(b.deviceId);
    if (!dev) return fail('设备不存在');
    if (!dev.code) dev.code = String(crypto.randomInt(100000, 1000000));
    const bindingUrl = `http://${HOST}:${PORT}/bind?code=${dev.code}&did=${encodeURIComponent(b.deviceId)}`;
    return { success: true, bindingUrl, bindingCode: dev.code };
});
route('POST', '/device/alarm', (p, b) => {
    if (!devices.has(b.deviceId)) return fail('设备不存在');
    if (!b.eventType) return fail('缺少事件类型');
    const ts = Date.now();
    const eventData = b.eventData && typeof b.eventData === 'object' ? b.eventData : {};
    const alarm = { id: alarms.length + 1, deviceId: b.deviceId, eventType: b.eventType, eventData, createdAt: new Date(ts).toISOString(), ts };
    alarms.push(alarm);
    toClients(b.deviceId, 'alarm_event', { deviceId: b.deviceId, eventType: b.eventType, eventData, timestamp: ts });
    return { success: true, id: alarm.id };
});
route('POST', '/device/update-config', (p, b) => {
    const dev = devices.get(b.deviceId);
    if (!dev) return fail('设备不存在');
    if (!b.config || typeof b.config !== 'object') return fail('配置无效');
    dev.config = { ...dev.config, ...b.config };
    toClients(b.deviceId, 'device_config_update', { deviceId: b.deviceId, config: dev.config });
    return { success: true };
});

// Phone side: devices and bindings
route('GET', '/device/status/:d', ([d]) => {
    const dev = devices.get(d);
    if (!dev) return { error: '设备不存在' };
    return { deviceId: d, online: dev.online, model: dev.model, batteryLevel: dev.batteryLevel, ipAddress: dev.ipAddress };
});
route('POST', '/bind-with-code', (p, b) => {
    const { clientId: c, deviceId: d, bindingCode } = b;
    if (!c || !d || !bindingCode) return fail('参数缺失');
    const dev = devices.get(d);
    if (!dev) return fail('设备不存在');
    if (!dev.code || dev.code !== String(bindingCode)) return fail('绑定码无效');
    if (isBound(c, d)) return { success: true, errorCode: 1001, message: '设备已绑定' };
    if (!bindings.has(c)) bindings.set(c, new Map());
    bindings.get(c).set(d, b.remark || '');
    return { success: true };
});
route('POST', '/unbind', (p, b) => {
    if (!isBound(b.clientId, b.deviceId)) return fail('未绑定该设备');
    bindings.get(b.clientId).delete(b.deviceId);
    return { success: true };
});
route('GET', '/bindings/:c', ([c]) => ({
    data: [...boundMap(c)].map(([d, remark]) => {
        const dev = devices.get(d) || {};
        return { deviceId: d, remark, online: !!dev.online, model: dev.model, batteryLevel: dev.batteryLevel, ipAddress: dev.ipAddress };
    }),
}));
route('POST', '/bindings/update-remark', (p, b) => {
    if (!isBound(b.clientId, b.deviceId)) return fail('未绑定该设备');
    if (typeof b.remark !== 'string') return fail('备注无效');
    bindings.get(b.clientId).set(b.deviceId, b.remark);
    return { success: true };
});
route('DELETE', '/bindings/:c', ([c]) => {
    const deletedCount = boundMap(c).size;
    bindings.delete(c);
    return { success: true, deletedCount };
});

// Phone side: commands relayed to the camera's socket
route('POST', '/device/control', (p, b) => {
    const err = guard(b);
    if (err) return fail(err);
    const cmd = b.command || {};
    if (typeof cmd.cmd !== 'string') return fail('命令无效');
    relay(b.deviceId, cmd.cmd, cmd.subcmd, cmd.payload, b.clientId);
    return { success: true };
});
route('POST', '/device/control-config', (p, b) => {
    const err = guard(b);
    if (err) return fail(err);
    if (!b.config || typeof b.config !== 'object') return fail('配置无效');
    const dev = devices.get(b.deviceId);
    dev.config = { ...dev.config, ...b.config };
    relay(b.deviceId, 'config', undefined, b.config, b.clientId);
    toClients(b.deviceId, 'device_config_update', { deviceId: b.deviceId, config: dev.config });
    return { success: true };
});
route('GET', '/device/config/:c/:d', ([c, d]) => {
    if (!isBound(c, d) || !devices.has(d)) return { error: '未绑定该设备' };
    return { deviceId: d, config: devices.get(d).config };
});
route('POST', '/device/start_stream', (p, b) => {
    const err = guard(b) || (!b.hardwareId && '参数缺失');
    if (err) return fail(err);
    const command = b.command && typeof b.command === 'object' ? b.command : null;
    if (!command) return fail('命令无效');
    const dev = devices.get(b.deviceId);
    let s = dev.stream, isNewStream = false;
    if (!s) {
        isNewStream = true;
        const url = mediaUrl('live', b.deviceId);
        s = dev.stream = {
            url, videoIndex: Number.isInteger(command.videoIndex) ? command.videoIndex : 1,
            resolution: resolutionOf(command.width, command.height), mediaType: command.mediaType, viewers: new Map(),
        };
        relay(b.deviceId, 'stream', 'start', { ...command, url }, b.clientId);
    }
    s.viewers.set(b.hardwareId, b.clientId);
    return { success: true, url: s.url, isNewStream, videoIndex: s.videoIndex, resolution: s.resolution };
});
route('POST', '/device/stop_stream', (p, b) => {
    if (!b.clientId || !b.deviceId || !b.hardwareId) return fail('参数缺失');
    if (!isBound(b.clientId, b.deviceId)) return fail('未绑定该设备');
    const s = devices.get(b.deviceId).stream;
    if (s) {
        s.viewers.delete(b.hardwareId);
        if (s.viewers.size === 0) {
            devices.get(b.deviceId).stream = null;
            relay(b.deviceId, 'stream', 'stop', {}, b.clientId);
        }
    }
    return { success: true };
});
route('POST', '/device/revise_stream', (p, b) => {
    const err = guard(b);
    if (err) return fail(err);
    const s = devices.get(b.deviceId).stream;
    if (!s) return fail('没有正在进行的视频流');
    const resolution = String(b.resolution || '').toLowerCase();
    if (!RESOLUTIONS[resolution] || !Number.isInteger(b.videoIndex)) return fail('参数错误');
    const [width, height] = RESOLUTIONS[resolution];
    Object.assign(s, { url: mediaUrl('live', b.deviceId), videoIndex: b.videoIndex, resolution });
    relay(b.deviceId, 'stream', 'revise', { videoIndex: s.videoIndex, resolution, url: s.url, width, height }, b.clientId);
    for (const hw of s.viewers.keys()) {
        if (hw !== b.hardwareId) {
            io.to('h:' + hw).emit('stream_revised', { deviceId: b.deviceId, videoIndex: s.videoIndex, resolution, url: s.url, from: b.clientId });
        }
    }
    return { success: true, url: s.url, videoIndex: s.videoIndex, resolution, message: '视频流设置已更新' };
});
route('POST', '/device/start_talk', (p, b) => {
    const err = guard(b);
    if (err) return fail(err);
    const url = mediaUrl('talk', b.deviceId);
    devices.get(b.deviceId).talk = { url, from: b.clientId };
    relay(b.deviceId, 'talk', 'start', { url }, b.clientId);
    return { success: true, url };
});
route('POST', '/device/stop_talk', (p, b) => {
    if (!b.clientId || !b.deviceId) return fail('参数缺失');
    if (!isBound(b.clientId, b.deviceId)) return fail('未绑定该设备');
    devices.get(b.deviceId).talk = null;
    relay(b.deviceId, 'talk', 'stop', {}, b.clientId);
    return { success: true };
});

// Phone side: alarms
route('GET', '/device/alarms/:c/:d', ([c, d], b, q) => alarmPage(c, d, q, false));
route('GET', '/device/alarms/:c/:d/range', ([c, d], b, q) => alarmPage(c, d, q, true));

// Membership and payment (never paid)
route('POST', '/client/register', (p, b) => {
    if (!b.clientId) return fail('缺少客户端ID');
    const isNewClient = !clients.has(b.clientId);
    const cl = client(b.clientId);
    if (b.account_name) cl.accountName = String(b.account_name);
    const res = { success: true, isNewClient, membership: membership(b.clientId) };
    if (cl.accountName) res.account_name = cl.accountName;
    return res;
});
route('GET', '/client/membership/options', () => ({ options: PLANS, trial: TRIAL }));
route('GET', '/client/membership/:c', ([c]) => membership(c));
route('POST', '/payment/alipay/create', (p, b) => {
    const plan = PLANS.find((x) => x.type === b.membershipType);
    if (!b.clientId || !plan) return fail('参数错误');
    const orderId = 'ORD' + Date.now() + (++seq);
    const orderString = new URLSearchParams({
        out_trade_no: orderId, total_amount: plan.price.toFixed(2), subject: plan.name, body: plan.type,
    }).toString();
    orders.set(orderId, { orderId, clientId: b.clientId, amount: plan.price, membershipType: plan.type, status: 'pending', createdAt: now() });
    return { success: true, orderId, orderString, amount: plan.price, membershipType: plan.type };
});
route('GET', '/payment/status/:id', ([id]) => {
    const o = orders.get(id);
    if (!o) return { error: '订单不存在' };
    return { orderId: o.orderId, status: o.status, membershipType: o.membershipType, amount: o.amount, createdAt: o.createdAt };
});
route('GET', '/client/payment/history/:c', ([c]) => ({
    payments: [...orders.values()].filter((o) => o.clientId === c).reverse().map((o) => ({
        order_id: o.orderId, amount: o.amount, membership_type: o.membershipType, status: o.status, created_at: o.createdAt,
    })),
}));
route('POST', '/client/register-device-token', (p, b) => {
    if (!b.clientId || !b.deviceToken || !b.platform) return fail('参数缺失');
    client(b.clientId).tokens.set(b.deviceToken, { platform: b.platform, hardwareId: b.hardwareId });
    return { success: true };
});
route('DELETE', '/client/device-token', (p, b) => {
    const cl = clients.get(b.clientId);
    if (!cl || !cl.tokens.delete(b.deviceToken)) return fail('推送令牌不存在');
    return { success: true };
});

// Referral
route('POST', '/client/referral/generate', (p, b) => {
    if (!b.clientId) return fail('缺少客户端ID');
    const cl = client(b.clientId);
    const isNew = !cl.referralCode;
    if (isNew) {
        do { cl.referralCode = crypto.randomBytes(4).toString('hex').toUpperCase(); } while (referralCodes.has(cl.referralCode));
        cl.referralCreatedAt = now();
        referralCodes.set(cl.referralCode, b.clientId);
    }
    return { success: true, referralCode: cl.referralCode, isNew };
});
route('GET', '/client/referral/history/:c', ([c]) => {
    const cl = clients.get(c);
    if (!cl) return fail('客户端不存在');
    const referredUsers = [...clients].filter(([, x]) => x.referredBy && x.referredBy.referrerClientId === c)
        .map(([id, x]) => ({ clientId: id, accountName: x.accountName || '', referredAt: x.referredBy.referredAt }));
    const res = { success: true, referredUsers };
    if (cl.referredBy) {
        const r = cl.referredBy;
        res.referredByInfo = { ...r, referrerAccountName: clients.get(r.referrerClientId).accountName || '' };
    }
    return res;
});
route('GET', '/client/referral/:c', ([c]) => {
    const cl = clients.get(c);
    if (!cl) return fail('客户端不存在');
    if (!cl.referralCode) return { success: true, hasReferralCode: false, successfulReferrals: 0 };
    const successfulReferrals = [...clients.values()].filter((x) => x.referredBy && x.referredBy.referrerClientId === c).length;
    return { success: true, hasReferralCode: true, referralCode: cl.referralCode, createdAt: cl.referralCreatedAt, successfulReferrals };
});
route('POST', '/client/referral/redeem', (p, b) => {
    if (!b.clientId || !b.referralCode) return fail('参数缺失');
    const referrer = referralCodes.get(String(b.referralCode).toUpperCase());
    if (!referrer) return fail('推荐码无效');
    if (referrer === b.clientId) return fail('不能使用自己的推荐码');
    const cl = client(b.clientId);
    if (cl.referredBy) return fail('已使用过推荐码');
    cl.referredBy = { referrerClientId: referrer, referralCode: String(b.referralCode).toUpperCase(), referredAt: now() };
    return { success: true, referrerClientId: referrer, membership: membership(b.clientId) };
});

// ---- HTTP ----
function send(res, status, body, type = 'application/json; charset=utf-8') {
    res.writeHead(status, { 'Content-Type': type });
    res.end(typeof body === 'string' ? body : JSON.stringify(body));
}

function handle(req, res) {
    const url = new URL(req.url, `http://${HOST}:${PORT}`);
    const page = url.pathname.match(/^\/legal\/(\w+)\.html$/);
    if (req.method === 'GET' && page && PAGES[page[1]]) {
        const title = PAGES[page[1]];
        return send(res, 200, `<!DOCTYPE html><html><head><meta charset="utf-8"><title>${title}</title></head>`
            + `<body><h1>${title}</h1></body></html>`, 'text/html; charset=utf-8');
    }
    let raw = '';
    req.setEncoding('utf8');
    req.on('data', (chunk) => { raw += chunk; });
    req.on('end', () => {
        let body = {};
        try {
            if (raw.trim()) body = JSON.parse(raw);
        } catch (e) {
            return send(res, 400, { error: '请求体不是有效的JSON' });
        }
        if (!body || typeof body !== 'object') body = {};
        for (const [method, re, fn] of routes) {
            const m = req.method === method && url.pathname.match(re);
            if (!m) continue;
            console.log(req.method, url.pathname);
            try {
                return send(res, 200, fn(m.slice(1).map(decodeURIComponent), body, url.searchParams));
            } catch (e) {
                return send(res, 400, { error: '请求无效: ' + e.message });
            }
        }
        send(res, 404, { error: '接口不存在' });
    });
}

// ---- socket.io ----
io.on('connection', (socket) => {
    socket.on('device_connect', (d) => {
        if (typeof d !== 'string' || !d) return;
        socket.data.deviceId = d;
        socket.join('d:' + d);
        console.log('device_connect', d);
    });
    socket.on('client_connect', (data) => {
        if (!data || !data.clientId || !data.hardwareId) {
            socket.emit('connection_rejected', { reason: 'invalid_params', message: '缺少clientId或hardwareId' });
            return;
        }
        // One phone per account: another phone's socket under the same clientId is told to leave.
        for (const other of io.sockets.adapter.rooms.get('c:' + data.clientId) || []) {
            const s = io.sockets.sockets.get(other);
            if (s && s.data.hardwareId !== data.hardwareId) {
                s.emit('force_disconnect', { reason: 'login_elsewhere', message: '您的账号已在其他地方登录' });
                s.leave('c:' + data.clientId);
            }
        }
        Object.assign(socket.data, { clientId: data.clientId, hardwareId: data.hardwareId });
        socket.join(['c:' + data.clientId, 'h:' + data.hardwareId]);
        console.log('client_connect', data.clientId, data.hardwareId);
    });
    socket.on('disconnect', () => {
        const d = socket.data.deviceId;
        if (d && !connected(d)) setOnline(d, false);
    });
});

server.listen(PORT, HOST, () => console.log(`stand-in server on http://${HOST}:${PORT}`));
