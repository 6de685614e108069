<p>Workflows have sent ${limit?c} emails, the limit for one period. Further workflow emails are not sent until ${next_reset}.</p>
<p>To raise the limit, contact ${support_email}.</p>
