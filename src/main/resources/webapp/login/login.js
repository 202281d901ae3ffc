/*
 * The login pages' script. The password is RSA-encrypted with a key pair the server makes for a random
 * accessKey (auth/api/getPublicKey.do): PKCS#1 v1.5 below, or RSA-OAEP (SHA-1) through Web Crypto when
 * auth/api/queryParameters.do answers rsaPadding "oaep". Then the form is posted to auth/login.do.
 */
var KDLogin = (function () {
	'use strict';

	function enc(v) {
		return encodeURIComponent(v == null ? '' : v);
	}

	function queryParam(name) {
		var m = new RegExp('[?&]' + name + '=([^&#]*)').exec(location.search);
		return m ? decodeURIComponent(m[1].replace(/\+/g, ' ')) : '';
	}

	function getJSON(url) {
		return fetch(url, { credentials: 'same-origin' }).then(function (r) { return r.json(); });
	}

	function postForm(url, data) {
		var body = Object.keys(data).filter(function (k) { return data[k] !== undefined && data[k] !== null; })
			.map(function (k) { return enc(k) + '=' + enc(data[k]); }).join('&');
		return fetch(url, {
			method: 'POST',
			credentials: 'same-origin',
			headers: { 'Content-Type': 'application/x-www-form-urlencoded; charset=UTF-8' },
			body: body
		}).then(function (r) { return r.json(); });
	}

	/* ---- RSA ---- */

	function b64ToBytes(b64) {
		var s = atob(b64), a = new Uint8Array(s.length);
		for (var i = 0; i < s.length; i++) { a[i] = s.charCodeAt(i); }
		return a;
	}

	function bytesToB64(a) {
		var s = '';
		for (var i = 0; i < a.length; i++) { s += String.fromCharCode(a[i]); }
		return btoa(s);
	}

	function readDer(a, p) {
		var tag = a[p++], len = a[p++];
		if (len & 0x80) {
			var n = len & 0x7f;
			len = 0;
			while (n-- > 0) { len = len * 256 + a[p++]; }
		}
		return { tag: tag, start: p, end: p + len };
	}

	function toBigInt(a, start, end) {
		var hex = '';
		for (var i = start; i < end; i++) { hex += (a[i] < 16 ? '0' : '') + a[i].toString(16); }
		return BigInt('0x' + (hex || '0'));
	}

	/* SubjectPublicKeyInfo (X.509) -> modulus, exponent and modulus length in bytes */
	function parsePublicKey(a) {
		var spki = readDer(a, 0);
		var algorithm = readDer(a, spki.start);
		var bits = readDer(a, algorithm.end);
		var rsaKey = readDer(a, bits.start + 1);
		var n = readDer(a, rsaKey.start);
		var e = readDer(a, n.end);
		var first = n.start;
		while (a[first] === 0) { first++; }
		return { n: toBigInt(a, n.start, n.end), e: toBigInt(a, e.start, e.end), k: n.end - first };
	}

	function modPow(base, exp, mod) {
		var result = BigInt(1), zero = BigInt(0), two = BigInt(2);
		base = base % mod;
		while (exp > zero) {
			if (exp % two === BigInt(1)) { result = (result * base) % mod; }
			exp = exp / two;
			base = (base * base) % mod;
		}
		return result;
	}

	function pkcs1Encrypt(key, message) {
		var k = key.k, psLength = k - message.length - 3;
		if (psLength < 8) { throw new Error('The password is too long.'); }
		var em = new Uint8Array(k), one = new Uint8Array(1);
		em[1] = 2;
		var ps = new Uint8Array(psLength);
		crypto.getRandomValues(ps);
		for (var i = 0; i < psLength; i++) {
			while (ps[i] === 0) { crypto.getRandomValues(one); ps[i] = one[0]; }
			em[2 + i] = ps[i];
		}
		em.set(message, 3 + psLength);
		var hex = modPow(toBigInt(em, 0, k), key.e, key.n).toString(16);
		while (hex.length < k * 2) { hex = '0' + hex; }
		var out = new Uint8Array(k);
		for (i = 0; i < k; i++) { out[i] = parseInt(hex.substr(i * 2, 2), 16); }
		return out;
	}

	function randomAccessKey() {
		var a = new Uint8Array(16), s = '';
		crypto.getRandomValues(a);
		for (var i = 0; i < a.length; i++) { s += (a[i] < 16 ? '0' : '') + a[i].toString(16); }
		return s;
	}

	/* ---- page ---- */

	function init(form, options) {
		var contextPath = form.getAttribute('data-context') || '';
		var api = contextPath + '/auth/';
		var isMobile = options && options.isMobile;
		var settings = { closeEncrypt: false, rsaPadding: '', defaultUserSourceType: 2 };
		var messageBox = form.querySelector('.message');

		function field(name) {
			return form.elements[name];
		}

		function value(name) {
			var f = field(name);
			return f ? f.value : '';
		}

		function accountId() {
			return value('accountId') || queryParam('accountId');
		}

		function show(text) {
			if (messageBox) { messageBox.textContent = text || ''; }
		}

		function showRow(name) {
			var row = form.querySelector('.' + name);
			if (row) { row.hidden = false; }
		}

		function refreshVerifyCode() {
			getJSON(api + 'getVerifyCode.do').then(function (r) {
				form.querySelector('.verifyImg').src = r.content;
				field('vCode').value = r.vCode;
				field('verifyCode').value = '';
			});
		}

		function encryptPassword(password) {
			if (settings.closeEncrypt) {
				return Promise.resolve({ password: password, accessKey: '' });
			}
			var accessKey = randomAccessKey();
			return getJSON(api + 'api/getPublicKey.do?accessKey=' + enc(accessKey) + '&accountId=' + enc(accountId()))
				.then(function (r) {
					if (!r.success) { throw new Error(r.errorMessage); }
					var keyBytes = b64ToBytes(r.publicKey);
					var data = new TextEncoder().encode(password);
					if (settings.rsaPadding === 'oaep') {
						return crypto.subtle.importKey('spki', keyBytes, { name: 'RSA-OAEP', hash: 'SHA-1' }, false, ['encrypt'])
							.then(function (key) { return crypto.subtle.encrypt({ name: 'RSA-OAEP' }, key, data); })
							.then(function (cipher) { return { password: bytesToB64(new Uint8Array(cipher)), accessKey: accessKey }; });
					}
					return { password: bytesToB64(pkcs1Encrypt(parsePublicKey(keyBytes), data)), accessKey: accessKey };
				});
		}

		/* auth/login.do takes the redirect as the rest of its query string */
		function loginUrl() {
			var redirect = queryParam('redirect') || value('redirect');
			var url = api + 'login.do';
			if (redirect) { url += '?redirect=' + encodeURI(redirect).replace(/#/g, '%23'); }
			return url;
		}

		function baseData() {
			return {
				useraccount: value('useraccount'),
				systemType: value('systemType') || undefined,
				accountId: accountId(),
				language: queryParam('language'),
				isMobile: isMobile ? '1' : undefined,
				isStandard: 'true'
			};
		}

		/* goes on with a login the action answered with a prompt */
		function resume(next, r) {
			var data = baseData();
			data.isKickedOut = next;
			data.randomCode = r.randomCode;
			postForm(loginUrl(), data).then(handle, function (e) { show(e.message); });
		}

		/* the privacy step: the policy's link and an agree button */
		function askPolicy(url, agreed) {
			var link = document.createElement('a'), agree = document.createElement('button');
			link.href = contextPath + '/' + url;
			link.target = '_blank';
			link.textContent = '隐私政策';
			agree.type = 'button';
			agree.textContent = '同意并登录';
			agree.addEventListener('click', function () { show(''); agreed(); });
			show('请阅读');
			messageBox.append(link, '，同意后继续登录。', agree);
		}

		function handle(r) {
			if (String(r.errorcode) === '0') {
				if (r.needActive || r.needChangePwd || r.needChangeInitialPwd) {
					show(r.message);
				} else {
					location.href = r.RedirectURL || (isMobile ? 'mobile.html' : 'index.html');
				}
				return;
			}
			var next = { '310': '1', '305': '2', '315': '3' }[String(r.errorcode)];
			if (next) {
				if (r.iframeUrl) {
					askPolicy(r.iframeUrl, function () { resume(next, r); });
				} else if (confirm(r.description || r.message || r.msg || '')) {
					resume(next, r);
				}
				return;
			}
			if (r.errorcode === 'needVerification') {
				showRow('verifyRow');
				refreshVerifyCode();
			}
			show(r.description || r.msg || r.message);
		}

		function submit(event) {
			event.preventDefault();
			show('');
			encryptPassword(value('password')).then(function (p) {
				var data = baseData();
				data.password = p.password;
				data.accessKey = p.accessKey;
				data.userSourceType = String(settings.defaultUserSourceType);
				data.verifyCode = value('verifyCode');
				data.vCode = value('vCode');
				data.smsCode = value('smsCode') || undefined;
				return postForm(loginUrl(), data);
			}).then(handle, function (e) { show(e.message); });
		}

		/* the password-reset mail's link (login.html?userKey=...#findPassword): the new password, encrypted as at login */
		function resetPassword(event) {
			var resetForm = event.target, box = resetForm.querySelector('.message');
			event.preventDefault();
			encryptPassword(resetForm.elements.password.value).then(function (p) {
				return postForm(api + 'resetpwd/resetPassword.do', { type: 'email', userKey: queryParam('userKey'),
					password: p.password, accessKey: p.accessKey, accountId: accountId() });
			}).then(function (r) {
				if (r.success) {
					resetForm.hidden = true;
					form.hidden = false;
					show('密码已重置，请用新密码登录。');
				} else {
					box.textContent = r.msg || r.description || '';
				}
			}, function (e) { box.textContent = e.message; });
		}

		function checkFactor() {
			if (!value('useraccount')) { return; }
			getJSON(api + 'api/isNeedNewFactor.do?useraccount=' + enc(value('useraccount')) + '&accountId=' + enc(accountId()))
				.then(function (r) { if (r.isNeed) { showRow('smsRow'); } });
		}

		function sendSms() {
			var data = baseData();
			data.needVerifyCode = value('vCode') ? 'true' : 'false';
			data.verifyCode = value('verifyCode');
			data.vCode = value('vCode');
			postForm(api + 'sms/sendMessage.do', data).then(function (r) {
				show(r.success ? '' : (r.msg || r.description));
			}, function (e) { show(e.message); });
		}

		getJSON(api + 'api/queryParameters.do?accountId=' + enc(accountId())).then(function (r) {
			settings.closeEncrypt = !!r.closeEncrypt;
			settings.rsaPadding = r.rsaPadding || '';
			settings.defaultUserSourceType = r.defaultUserSourceType || 2;
		});
		form.addEventListener('submit', submit);
		var resetForm = options && options.resetForm;
		if (resetForm && queryParam('userKey') && location.hash === '#findPassword') {
			form.hidden = true;
			resetForm.hidden = false;
			resetForm.addEventListener('submit', resetPassword);
		}
		if (field('useraccount')) { field('useraccount').addEventListener('change', checkFactor); }
		var img = form.querySelector('.verifyImg');
		if (img) { img.addEventListener('click', refreshVerifyCode); }
		var smsButton = form.querySelector('.smsSend');
		if (smsButton) { smsButton.addEventListener('click', sendSms); }
	}

	return { init: init };
})();
