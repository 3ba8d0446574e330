/* Trefferseite (Google, Bing) auswerten: Treffer, keine Treffer, Korrektur, Bings Zusammenfassung. */
(function (pid) {
  var d = document;
  function txt(e) { return e ? String(e.textContent || '').replace(/\s+/g, ' ').trim() : ''; }
  function all(sel, root) { return Array.prototype.slice.call((root || d).querySelectorAll(sel)); }
  // Bing leitet Treffer ueber /ck/a?...&u=a1<Base64url des Ziels in UTF-8> um.
  function target(href) {
    var m = /bing\.com\/ck\/a\?.*[?&]u=a1([^&]+)/.exec(href);
    if (!m) return href;
    try { return decodeURIComponent(escape(atob(m[1].replace(/-/g, '+').replace(/_/g, '/')))); } catch (e) { return href; }
  }
  var out = { state: 'ok', results: [], noResults: false, corrected: '', pageTitle: d.title || '' };
  if (location.pathname.indexOf('/sorry/') === 0 || d.querySelector('#captcha-form, .g-recaptcha, #b_captcha')) {
    out.state = 'blocked';
    out.reason = 'CAPTCHA auf der Trefferseite';
    return JSON.stringify(out);
  }
  if (pid === 'google') {
    all('#search a[href] h3').forEach(function (h) {
      var a = h.closest('a'), box = a.closest('.g, .MjjYud') || a.parentNode;
      out.results.push({ title: txt(h), url: a.href, snippet: txt(box.querySelector('.VwiC3b, [data-sncf]')) });
    });
    out.noResults = !out.results.length && /keine .*(Dokumente|Ergebnisse)|did not match any/i.test(txt(d.querySelector('#topstuff, #botstuff')));
    out.corrected = txt(d.querySelector('#fprsl, a.gL9Hy'));
  } else {
    all('#b_results > li.b_algo').forEach(function (li) {
      var a = li.querySelector('h2 a[href]');
      if (a) out.results.push({ title: txt(a), url: target(a.href), snippet: txt(li.querySelector('.b_caption p, p')) });
    });
    out.noResults = !out.results.length && !!d.querySelector('#b_results .b_no');
    out.corrected = txt(d.querySelector('#sp_requery a, .sp_requery a'));
    var ov = d.querySelector('.b_genserp, #b_genserp_container');
    if (ov) {
      out.overview = {
        text: txt(ov.querySelector('.b_gs_text, p') || ov),
        src: all('a[href^="http"]', ov).map(function (a) { return { title: txt(a), url: target(a.href) }; })
      };
      out.ovPending = out.overview.text.length < 60 || !!ov.querySelector('[aria-busy="true"]');
    }
  }
  return JSON.stringify(out);
})
